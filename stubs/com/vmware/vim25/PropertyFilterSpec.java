/* Stand-in for VMware's vim25 client library, which no registry serves: only what this project calls. */
package com.vmware.vim25;

public class PropertyFilterSpec {
    private PropertySpec[] propSet;
    private ObjectSpec[] objectSet;

    public PropertySpec[] getPropSet() {
        return propSet;
    }

    public void setPropSet(PropertySpec[] propSet) {
        this.propSet = propSet;
    }

    public ObjectSpec[] getObjectSet() {
        return objectSet;
    }

    public void setObjectSet(ObjectSpec[] objectSet) {
        this.objectSet = objectSet;
    }

    public PropertySpec getPropSet(int i) {
        return propSet[i];
    }

    public ObjectSpec getObjectSet(int i) {
        return objectSet[i];
    }

}
