/* Stand-in for VMware's vim25 client library, which no registry serves: only what this project calls. */
package com.vmware.vim25;

public class PerfCounterInfo {
    private int key;
    private ElementDescription groupInfo;
    private ElementDescription nameInfo;

    public int getKey() {
        return key;
    }

    public ElementDescription getGroupInfo() {
        return groupInfo;
    }

    public ElementDescription getNameInfo() {
        return nameInfo;
    }
}
