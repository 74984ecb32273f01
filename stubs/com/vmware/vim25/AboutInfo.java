/* Stand-in for VMware's vim25 client library, which no registry serves: only what this project calls. */
package com.vmware.vim25;

public class AboutInfo {
    private String apiType;
    private String apiVersion;

    public String getApiType() {
        return apiType;
    }

    public String getApiVersion() {
        return apiVersion;
    }
}
