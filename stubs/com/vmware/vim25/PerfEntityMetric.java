/* Stand-in for VMware's vim25 client library, which no registry serves: only what this project calls. */
package com.vmware.vim25;

public class PerfEntityMetric extends PerfEntityMetricBase {
    private PerfMetricSeries[] value;

    public PerfMetricSeries[] getValue() {
        return value;
    }

    public void setValue(PerfMetricSeries[] value) {
        this.value = value;
    }
}
