/* Stand-in for VMware's vim25 client library, which no registry serves: only what this project calls. */
package com.vmware.vim25;

public class ObjectContent {
    private ManagedObjectReference obj;
    private DynamicProperty[] propSet;

    public ManagedObjectReference getObj() {
        return obj;
    }

    public void setObj(ManagedObjectReference obj) {
        this.obj = obj;
    }

    public DynamicProperty[] getPropSet() {
        return propSet;
    }

    public void setPropSet(DynamicProperty[] propSet) {
        this.propSet = propSet;
    }

    public DynamicProperty getPropSet(int i) {
        return propSet[i];
    }

}
