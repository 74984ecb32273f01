/* Stand-in for VMware's vim25 client library, which no registry serves: only what this project calls. */
package com.vmware.vim25;

public class DynamicProperty {
    private String name;
    private Object val;

    public String getName() {
        return name;
    }

    public Object getVal() {
        return val;
    }
}
