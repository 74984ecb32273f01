/* Stand-in for VMware's vim25 client library, which no registry serves: only what this project calls. */
package com.vmware.vim25;

public class PerfMetricSeries {
    private PerfMetricId id;

    public PerfMetricId getId() {
        return id;
    }

    public void setId(PerfMetricId id) {
        this.id = id;
    }
}
