/* Stand-in for VMware's vim25 client library, which no registry serves: only what this project calls. */
package com.vmware.vim25;

public class DatastoreHostMount {
    private ManagedObjectReference key;
    private HostMountInfo mountInfo;

    public ManagedObjectReference getKey() {
        return key;
    }

    public HostMountInfo getMountInfo() {
        return mountInfo;
    }
}
