/* Stand-in for VMware's vim25 client library, which no registry serves: only what this project calls. */
package com.vmware.vim25;

public class HostVmfsVolume extends HostFileSystemVolume {
    private HostScsiDiskPartition[] extent;

    public HostScsiDiskPartition[] getExtent() {
        return extent;
    }
}
