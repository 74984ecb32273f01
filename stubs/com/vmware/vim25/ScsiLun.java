/* Stand-in for VMware's vim25 client library, which no registry serves: only what this project calls. */
package com.vmware.vim25;

public class ScsiLun {
    private String key;
    private String uuid;
    private String canonicalName;

    public String getKey() {
        return key;
    }

    public String getUuid() {
        return uuid;
    }

    public String getCanonicalName() {
        return canonicalName;
    }
}
