/* Stand-in for VMware's vim25 client library, which no registry serves: only what this project calls. */
package com.vmware.vim25;

public class HostInternetScsiTargetTransport extends HostTargetTransport {
    private String iScsiName;
    private String[] address;

    public String getIScsiName() {
        return iScsiName;
    }

    public String[] getAddress() {
        return address;
    }
}
