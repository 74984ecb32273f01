/* Stand-in for VMware's vim25 client library, which no registry serves: only what this project calls. */
package com.vmware.vim25;

public class ManagedObjectReference {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
    private String _value;

    public String get_value() {
        return _value;
    }

    public void set_value(String value) {
        this._value = value;
    }

}
