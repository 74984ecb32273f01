/* Stand-in for VMware's vim25 client library, which no registry serves: only what this project calls. */
package com.vmware.vim25;

public class VmfsDatastoreInfo extends DatastoreInfo {
    private HostVmfsVolume vmfs;

    public HostVmfsVolume getVmfs() {
        return vmfs;
    }
}
