/* Stand-in for VMware's vim25 client library, which no registry serves: only what this project calls. */
package com.vmware.vim25;

public class HostScsiDisk extends ScsiLun {
    private HostDiskDimensionsLba capacity;

    public HostDiskDimensionsLba getCapacity() {
        return capacity;
    }
}
