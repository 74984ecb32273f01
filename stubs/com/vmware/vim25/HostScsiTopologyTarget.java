/* Stand-in for VMware's vim25 client library, which no registry serves: only what this project calls. */
package com.vmware.vim25;

public class HostScsiTopologyTarget {
    private String key;
    private HostTargetTransport transport;
    private HostScsiTopologyLun[] lun;

    public String getKey() {
        return key;
    }

    public HostTargetTransport getTransport() {
        return transport;
    }

    public HostScsiTopologyLun[] getLun() {
        return lun;
    }
}
