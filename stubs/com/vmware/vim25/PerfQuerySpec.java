/* Stand-in for VMware's vim25 client library, which no registry serves: only what this project calls. */
package com.vmware.vim25;

/**
 * Unlike vim25's bean, start and end time, format and interval here have setters but no getters.
 */
public class PerfQuerySpec {
    private ManagedObjectReference entity;
    private java.util.Calendar startTime;
    private java.util.Calendar endTime;
    private String format;
    private PerfMetricId[] metricId;
    private Integer intervalId;

    public ManagedObjectReference getEntity() {
        return entity;
    }

    public void setEntity(ManagedObjectReference entity) {
        this.entity = entity;
    }

    public void setStartTime(java.util.Calendar startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(java.util.Calendar endTime) {
        this.endTime = endTime;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public PerfMetricId[] getMetricId() {
        return metricId;
    }

    public void setMetricId(PerfMetricId[] metricId) {
        this.metricId = metricId;
    }

    public void setIntervalId(Integer intervalId) {
        this.intervalId = intervalId;
    }
}
