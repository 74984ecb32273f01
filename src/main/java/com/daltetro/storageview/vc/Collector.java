package com.daltetro.storageview.vc;

import com.daltetro.storageview.Logger;
import com.daltetro.storageview.engine.RunLongs;
import com.daltetro.storageview.engine.Utils;
import com.daltetro.storageview.factbase.FactBase;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricIntSeries;
import com.vmware.vim25.PerfMetricSeries;
import com.vmware.vim25.PerfQuerySpec;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Collector {

    private FactBase factbase = null;

    private VMWareConnection connection = null;


    /**
     * Counter key maps to its definition. The map is filled once and only read afterwards.
     */
    private final Map<Integer, PerfCounterInfo> infoMap; // Performance Metrics definition.

    private Calendar sTime;
    private Calendar eTime;

    private PerfMetricId[] hostPerfMetricIds = new PerfMetricId[0]; // 5 minutes metrics
    private PerfMetricId[] hostPerfMetricIdsRealTime = new PerfMetricId[0]; // 20 seconds metrics.
    private PerfMetricId[] vmPerfMetricIds = new PerfMetricId[0]; // 5 minutes metrics
    private PerfMetricId[] vmPerfMetricIdsRealTime = new PerfMetricId[0]; // 20 seconds metrics.


    /**
     * These keys are "group.name" counter names. They decide which server counters are requested
     * for hosts.
     */
    private static Map<String, PerformanceMetric> hostMetrics = new HashMap<String, PerformanceMetric>(); // These are Host metrics we collect.
    /**
     * The VM set is the same as the host set without the device latency counters.
     */
    private static Map<String, PerformanceMetric> vmMetrics; // These are VM metrics we collect.
    static {
        // For cpu.usagemhz, sub-instances are off, so only the aggregate value is requested.
        hostMetrics.put("cpu.usagemhz", new PerformanceMetric("cpu.usagemhz", false, false));
        hostMetrics.put("disk.read", new PerformanceMetric("disk.read", true, true));
        hostMetrics.put("disk.write", new PerformanceMetric("disk.write", true, true));
        hostMetrics.put("net.received", new PerformanceMetric("net.received", true, true));
        hostMetrics.put("net.transmitted", new PerformanceMetric("net.transmitted", true, true));
        hostMetrics.put("disk.deviceWriteLatency", new PerformanceMetric("disk.deviceWriteLatency", true, true));
        hostMetrics.put("disk.deviceReadLatency", new PerformanceMetric("disk.deviceReadLatency", true, true));

        vmMetrics = new HashMap<>();
        vmMetrics.put("cpu.usagemhz", new PerformanceMetric("cpu.usagemhz", false, false));
        vmMetrics.put("disk.read", new PerformanceMetric("disk.read", true, true));
        vmMetrics.put("disk.write", new PerformanceMetric("disk.write", true, true));
        vmMetrics.put("net.received", new PerformanceMetric("net.received", true, true));
        vmMetrics.put("net.transmitted", new PerformanceMetric("net.transmitted", true, true));
    }


    /**
     * Constructs {@code Collector} object.
     * @param connection {@code VMWareConnection} object.
     * @param factbase {@code FactBase} to collect metrics to.
     */
    public Collector(VMWareConnection connection, FactBase factbase) {
        this.connection = connection;
        this.factbase = factbase;

        // The counter list from the connection drives both the lookup map and the metric id lists,
        // so the connection must be usable before a Collector is built.
        PerfCounterInfo[] pci = connection.getPerfCounters();

        infoMap = new HashMap<Integer, PerfCounterInfo>();

        ArrayList<PerfMetricId> phpmi = new ArrayList<PerfMetricId>();
        ArrayList<PerfMetricId> phpmirt = new ArrayList<PerfMetricId>();
        ArrayList<PerfMetricId> pvpmi = new ArrayList<PerfMetricId>();
        ArrayList<PerfMetricId> pvpmirt = new ArrayList<PerfMetricId>();

        for (int i = 0; i < pci.length; i++) {

            String prefix = pci[i].getGroupInfo().getKey();
            String name = pci[i].getNameInfo().getKey();
            // This matches the map keys built in the static block, such as "disk.read", which are
            // "group.name" with no rollup or unit.
            String fullname = prefix + "." + name;
            // All counters are indexed by key, not just the selected ones, because replies are
            // resolved back to "group.name" through this map.
            infoMap.put(new Integer(pci[i].getKey()), pci[i]);

            // Build the metric ids we ask the vSphere API to collect
            // for hosts and VMs; "*" requests all sub-instances.

            PerfMetricId metricId = new PerfMetricId();
            metricId.setCounterId(pci[i].getKey());
            PerformanceMetric metricHost = hostMetrics.get(fullname);
            if (metricHost != null) {
                // "*" asks for every sub-instance of the counter, for example each disk or network
                // interface. An empty instance asks for the aggregate value only. The stored fact
                // names end with this instance, so "*" counters produce one fact per device.
                metricId.setInstance(metricHost.isBySubInstances() ? "*" : "");
                phpmi.add(metricId);
                phpmirt.add(metricId);
            }
            // A separate id object is used for VMs, so the instance set for the host list cannot
            // overwrite the one in the VM list when the same counter appears in both.
            PerfMetricId metricIdVM = new PerfMetricId();
            metricIdVM.setCounterId(pci[i].getKey());
            PerformanceMetric metricVM = vmMetrics.get(fullname);
            if (metricVM != null) {
                metricIdVM.setInstance(metricVM.isBySubInstances() ? "*" : "");
                pvpmi.add(metricIdVM);
                pvpmirt.add(metricIdVM);
            }
        }
        // Converting into the existing zero-length arrays keeps each field non-null. When no
        // counter matched, the field stays empty, and the collection methods check for that before
        // querying.
        hostPerfMetricIds = phpmi.toArray(hostPerfMetricIds);
        hostPerfMetricIdsRealTime = phpmirt.toArray(hostPerfMetricIdsRealTime);
        vmPerfMetricIds = pvpmi.toArray(vmPerfMetricIds);
        vmPerfMetricIdsRealTime = pvpmirt.toArray(vmPerfMetricIdsRealTime);

        // Set up the period for which the metrics will be collected.
        sTime = Calendar.getInstance();
        // The collection window is the hour ending at construction time. It does not move on its
        // own, so later calls reuse it until setOneHourPeriod is called.
        sTime.add(Calendar.HOUR, -1);
        eTime = Calendar.getInstance();
    }


    /**
     * resets collection period to previous one hour.
     */
    public void setOneHourPeriod() {
        // Set up the period for which the metrics will be collected.
        sTime = Calendar.getInstance();
        sTime.add(Calendar.HOUR, -1);
        eTime = Calendar.getInstance();
    }


    /**
     * Gets host metrics from vCenter.
     * <p>This version for 5-minutes interval only </p>
     * @param he {@code ManagedObjectReference} object
     * @param moEntityID prefix for the instance names of the stored facts.
     */
    public void getHostMetrics(ManagedObjectReference he, String moEntityID) {
        // If no 5-minute metric ids were built, nothing is sent to vCenter.
        if (hostPerfMetricIds.length == 0) {
            return;
        }
        Logger.info("Getting metrics for host " + he.get_value());
        PerfEntityMetricBase[] ret = queryPerf(he, 5*60, sTime, eTime, hostPerfMetricIds);
        for (int i = 0; i < ret.length; i++) {
            PerfEntityMetric val = (PerfEntityMetric) ret[i];
            PerfMetricSeries[] csvs = val.getValue();
            // An entity with no series is logged and skipped, so other entities in the same reply
            // are still stored.
            if (csvs == null) {
                Logger.error("No metrics collected for host " + he.get_value());
                continue;
            }
            for (int j = 0; j < csvs.length; j++) {
                // The cast relies on the query format being "normal", which returns integer
                // series.
                PerfMetricIntSeries csv = (PerfMetricIntSeries) csvs[j];
                // Every counter id in a reply is expected to be in the map built by the
                // constructor. An id that is missing there would give a null and stop the loop.
                PerfCounterInfo pCInfo = infoMap.get(csv.getId().getCounterId());
                String groupInfo = pCInfo.getGroupInfo().getKey(); // metric group
                String nameInfo = pCInfo.getNameInfo().getKey(); // metric name
                String metricName = groupInfo + "." + nameInfo;

                // The fact instance is the caller's prefix, a colon and the counter instance. An
                // aggregate counter has an empty instance, so it gives "prefix:".
                String instanceName = moEntityID + ":" + csv.getId().getInstance();
                long[] vals = csv.getValue();
                // The raw series is run-length encoded, and its string form is what gets stored as
                // the fact value.
                RunLongs runLongs = new RunLongs(vals);
                factbase.addFact(instanceName, metricName, runLongs.toString());
            }
        }
    }

    /**
     * Gets host metrics from vCenter.
     * <p>This is for 20-sec interval</p>
     * @param he {@code ManagedObjectReference} object
     * @param moEntityID prefix for the instance names of the stored facts.
     */
    public void getHostMetricsRealTime(ManagedObjectReference he, String moEntityID) {
        Logger.info("Getting real time metrics for host " + he.get_value());
        PerfEntityMetricBase[] ret = queryPerf(he, 20, sTime, eTime, hostPerfMetricIdsRealTime);
        for (int i = 0; i < ret.length; i++) {
            PerfEntityMetric val = (PerfEntityMetric) ret[i];
            PerfMetricSeries[] csvs = val.getValue();
            if (csvs == null) {
                Logger.error("No metrics collected for host " + he.get_value());
                continue;
            }
            for (int j = 0; j < csvs.length; j++) {
                PerfMetricIntSeries csv = (PerfMetricIntSeries) csvs[j];
                PerfCounterInfo pCInfo = infoMap.get(csv.getId().getCounterId());
                String groupInfo = pCInfo.getGroupInfo().getKey(); // metric group
                String nameInfo = pCInfo.getNameInfo().getKey(); // metric name
                String metricName = groupInfo + "." + nameInfo;

                String instanceName = moEntityID + ":" + csv.getId().getInstance();
                long[] vals = csv.getValue();
                // Hourly averages are computed from the 20-second samples before run-length
                // encoding. Over the one-hour window that is about 180 samples, at 3600 / 20 per
                // hour.
                RunLongs runLongs = new RunLongs(Utils.makeHourlyAverages(vals));
                factbase.addFact(instanceName, metricName, runLongs.toString());
            }
        }
    }


    /**
     * Gets metrics from multiple hosts.
     * <p>This is for 5 min interval</p>
     * @param hosts {@code ArrayList<ManagedObjectReference>} for hosts to collect metrics for.
     */
    public void getHostMetrics(ArrayList<ManagedObjectReference> hosts) {
        if (hostPerfMetricIds.length == 0) {
            return;
        }
        Logger.info(hosts.size() + " hosts to collect...");
        PerfEntityMetricBase[] perfMetricInfos = queryPerf(hosts, 5*60, sTime, eTime, hostPerfMetricIds);
        Logger.info(perfMetricInfos.length + " hosts collected");
        for (int i = 0; i < perfMetricInfos.length; i++) {
            PerfEntityMetric perfEntityMetric = (PerfEntityMetric) perfMetricInfos[i];
            ManagedObjectReference moEntity = perfEntityMetric.getEntity();

            PerfMetricSeries[] values = perfEntityMetric.getValue();
            if (values == null) {
                Logger.error("No metrics collected for host " + moEntity.get_value());
                continue;
            }
            for (int j = 0; j < values.length; j++) {
                PerfMetricIntSeries csv = (PerfMetricIntSeries) values[j];
                PerfCounterInfo pCInfo = infoMap.get(csv.getId().getCounterId());
                String groupInfo = pCInfo.getGroupInfo().getKey();  // metric group
                String nameInfo  = pCInfo.getNameInfo().getKey();   // metric name
                String metricName = groupInfo + "." + nameInfo;

                // In the multi-host form, the entity's own value from the reply is used as the
                // prefix, so facts stay tied to the right host even if the reply order differs
                // from the request order.
                String instanceName = moEntity.get_value() + ":" + csv.getId().getInstance();


                long[] vals = csv.getValue();
                RunLongs runLongs = new RunLongs(vals);
                factbase.addFact(instanceName, metricName, runLongs.toString());
            }
        }
    }



    /**
     * Gets host metrics from vCenter for 20-sec interval.
     * @param hosts {@code ArrayList<ManagedObjectReference>} for all hosts.
     */
    public void getHostMetricsRealTime( ArrayList<ManagedObjectReference> hosts) {
        Logger.info(hosts.size() + " hosts to collect...");
        PerfEntityMetricBase[] perfMetricInfos = queryPerf(hosts, 20, sTime, eTime, hostPerfMetricIdsRealTime);
        Logger.info(perfMetricInfos.length + " hosts collected");
        for (int i = 0; i < perfMetricInfos.length; i++) {
            PerfEntityMetric perfEntityMetric = (PerfEntityMetric) perfMetricInfos[i];
            ManagedObjectReference moEntity = perfEntityMetric.getEntity();

            PerfMetricSeries[] values = perfEntityMetric.getValue();
            if (values == null) {
                Logger.error("No metrics collected for host " + moEntity.get_value());
                continue;
            }
            for (int j = 0; j < values.length; j++) {
                PerfMetricIntSeries csv = (PerfMetricIntSeries) values[j];
                PerfCounterInfo pCInfo = infoMap.get(csv.getId().getCounterId());
                String groupInfo = pCInfo.getGroupInfo().getKey();  // metric group
                String nameInfo  = pCInfo.getNameInfo().getKey();   // metric name
                String metricName = groupInfo + "." + nameInfo;

                String instanceName = moEntity.get_value() + ":" + csv.getId().getInstance();


                long[] vals = csv.getValue();
                RunLongs runLongs = new RunLongs(Utils.makeHourlyAverages(vals));
                factbase.addFact(instanceName, metricName, runLongs.toString());
            }
        }
    }



    /**
     * Gets metrics for all Virtual Machines on all hosts for 5-min interval.
     * @param vms {@code ArrayList<ManagedObjectReference>} for VMs to collect metrics for.
     */
    public void getVmMetrics(ArrayList<ManagedObjectReference> vms) {
        if (vmPerfMetricIds.length == 0) {
            return;
        }
        Logger.info(vms.size() + " VMs to collect...");
        PerfEntityMetricBase[] perfMetricInfos = queryPerf(vms,
                5*60, sTime, eTime, vmPerfMetricIds);
        Logger.info(perfMetricInfos.length + " VMs collected");
        for (int i = 0; i < perfMetricInfos.length; i++) {
            PerfEntityMetric perfEntityMetric = (PerfEntityMetric) perfMetricInfos[i];
            ManagedObjectReference moEntity = perfEntityMetric.getEntity();

            PerfMetricSeries[] values = perfEntityMetric.getValue();
            if (values == null) {
                Logger.error("No metrics collected for VM " + moEntity.get_value());
                continue;
            }
            for (int j = 0; j < values.length; j++) {
                PerfMetricIntSeries csv = (PerfMetricIntSeries) values[j];
                PerfCounterInfo pCInfo = infoMap.get(csv.getId().getCounterId());
                String groupInfo = pCInfo.getGroupInfo().getKey();  // metric group
                String nameInfo  = pCInfo.getNameInfo().getKey();   // metric name
                String metricName = groupInfo + "." + nameInfo;

                String instanceName = moEntity.get_value() + ":" + csv.getId().getInstance();


                long[] vals = csv.getValue();
                RunLongs runLongs = new RunLongs(vals);
                factbase.addFact(instanceName, metricName, runLongs.toString());
            }
        }
    }


    /**
     * Gets metrics for Virtual Machines for 20-sec interval.
     * @param vms {@code ArrayList<ManagedObjectReference>} for VMs to collect metrics for.
     * @param aggregate if true, data are aggregated, otherwise they will be ignored.
     */
    public void getVmMetricsRealTime( ArrayList<ManagedObjectReference> vms, boolean aggregate) {
        Logger.info(vms.size() + " VMs to collect...");
        PerfEntityMetricBase[] perfMetricInfos = queryPerf(vms,
                20, sTime, eTime, vmPerfMetricIdsRealTime);
        Logger.info(perfMetricInfos.length + " VMs collected");
        for (int i = 0; i < perfMetricInfos.length; i++) {
            PerfEntityMetric perfEntityMetric = (PerfEntityMetric) perfMetricInfos[i];
            ManagedObjectReference moEntity = perfEntityMetric.getEntity();

            PerfMetricSeries[] values = perfEntityMetric.getValue();
            if (values == null) {
                Logger.error("No metrics collected for VM " + moEntity.get_value());
                continue;
            }
            for (int j = 0; j < values.length; j++) {
                PerfMetricIntSeries csv = (PerfMetricIntSeries) values[j];
                PerfCounterInfo pCInfo = infoMap.get(csv.getId().getCounterId());
                String groupInfo = pCInfo.getGroupInfo().getKey();  // metric group
                String nameInfo  = pCInfo.getNameInfo().getKey();   // metric name
                String metricName = groupInfo + "." + nameInfo;

                String instanceName = moEntity.get_value() + ":" + csv.getId().getInstance();


                long[] vals = csv.getValue();
                RunLongs runLongs = new RunLongs(Utils.makeHourlyAverages(vals));
                // Only this flag decides whether the averaged values reach the fact base.
                if (aggregate) {
                    factbase.addFact(instanceName, metricName, runLongs.toString());
                }
            }
        }
    }




    //--------------------------------------------------------------------------------------


    /**
     * This is a tool method which calls vCenter to collect statistics. Please remember that we only may
     * ask vCenter to collect certain predefined set of metrics which is called {@code PerfMetricId[]} and
     * this set is on-the-fly generated for each type of Managed Entity (e.g. Host, Virtual Machine, etc).
     *
     * @param moEntity entity to collect metrics for.
     * @param interval interval of metrics data points; only 20 is passed to vCenter.
     * @param sTime start time of collection.
     * @param eTime end time of collection.
     * @param perfMetricIds IDs of metrics to get.
     * @return collected data, or an empty array if the query failed.
     */
    private PerfEntityMetricBase[] queryPerf(ManagedObjectReference moEntity,
                                             int interval, Calendar sTime, Calendar eTime, PerfMetricId[] perfMetricIds) {


        PerfQuerySpec spec = new PerfQuerySpec();
        spec.setEntity(moEntity);
        spec.setStartTime(sTime);
        spec.setEndTime(eTime);
        spec.setFormat("normal");
        spec.setMetricId(perfMetricIds);
        // An interval id is set only for 20, which selects the 20-second real-time samples. For
        // any other value the interval id stays unset, so the server chooses the interval from the
        // requested time range.
        if (interval == 20) spec.setIntervalId(interval);

        PerfQuerySpec[] specArray = {spec};
        PerfEntityMetricBase[] retVals = null;
        try {
            retVals = connection.getService().queryPerf(connection.getPerfManager(), specArray);
        } catch (Exception e) {
            Logger.error(e);
        }
        // Any failure, or a null reply, becomes an empty array. Callers therefore loop zero times
        // instead of checking for null, and a failed query looks the same as a query that returned
        // no data.
        return retVals == null ? new PerfEntityMetricBase[0] : retVals;
    }


    /**
     * This is a tool method which calls vCenter to collect statistics for multiple
     * {@code ManagedObjectReference} objects with only one request to vCenter.
     *
     * @param mors {@code ArrayList<ManagedObjectReference>}
     * @param interval interval of metrics data points.
     * @param sTime start time of collection.
     * @param eTime end time of collection.
     * @param perfMetricIds {@code PerfMetricId[]} of IDs of metrics to get.
     * @see #queryPerf(com.vmware.vim25.ManagedObjectReference, int, java.util.Calendar, java.util.Calendar, com.vmware.vim25.PerfMetricId[])
     * @return {@code PerfEntityMetricBase[]} object with collected data.
     */
    private PerfEntityMetricBase[] queryPerf(ArrayList<ManagedObjectReference> mors,
                                             int interval, Calendar sTime, Calendar eTime, PerfMetricId[] perfMetricIds) {


        // With no entities there is no remote call at all, and the caller just logs that 0 were
        // collected.
        if (mors.size() == 0) {
            return new PerfEntityMetricBase[0];
        }
        // There is one spec per entity, all sharing the same time window and metric ids, so every
        // entity is sent in a single round trip.
        PerfQuerySpec[] specArray = new PerfQuerySpec[mors.size()];

        for (int i = 0; i < mors.size(); i++) {
            specArray[i] = new PerfQuerySpec();
            specArray[i].setEntity(mors.get(i));
            specArray[i].setStartTime(sTime);
            specArray[i].setEndTime(eTime);
            specArray[i].setFormat("normal");
            specArray[i].setMetricId(perfMetricIds);
            // This follows the same rule as the single-entity query: only 20 sets an interval id,
            // and any other value, such as 300, leaves the choice to the server.
            if (interval == 20) specArray[i].setIntervalId(interval);
        }

        PerfEntityMetricBase[] retVals = null;
        try {
            retVals = connection.getService().queryPerf(connection.getPerfManager(), specArray);
        } catch (Exception e) {
            Logger.error(e);
        }
        // As in the single-entity query, exceptions are logged and swallowed, so one failing call
        // for the whole batch gives an empty result for every entity in it.
        return retVals == null ? new PerfEntityMetricBase[0] : retVals;
    }



//------------------ Inner Classes ----------------------------------------------------------------


    /**
     * Intermediate class just to hold some information. Used for identifying metrics.
     *
     */
    public static class PerformanceMetric {

        private String name;
        private boolean bySubInstances;
        private boolean level3Required;

        /**
         * The name should match the map key it is stored under, because lookups go through the map
         * key.
         */
        public PerformanceMetric(String name, boolean bySubInstances, boolean level3Required) {
            this.name = name;
            this.bySubInstances = bySubInstances;
            this.level3Required = level3Required;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isBySubInstances() {
            return bySubInstances;
        }

        public void setBySubInstances(boolean bySubInstances) {
            this.bySubInstances = bySubInstances;
        }

        public boolean isLevel3Required() {
            return level3Required;
        }

        public void setLevel3Required(boolean level3Required) {
            this.level3Required = level3Required;
        }
    }
}
