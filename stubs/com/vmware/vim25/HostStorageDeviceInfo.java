/* Stand-in for VMware's vim25 client library, which no registry serves: only what this project calls. */
package com.vmware.vim25;

public class HostStorageDeviceInfo {
    private HostScsiTopology scsiTopology;
    private ScsiLun[] scsiLun;

    public HostScsiTopology getScsiTopology() {
        return scsiTopology;
    }

    public ScsiLun[] getScsiLun() {
        return scsiLun;
    }
}
