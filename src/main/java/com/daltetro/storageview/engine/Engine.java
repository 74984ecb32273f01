package com.daltetro.storageview.engine;

import com.daltetro.storageview.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Storage latency prediction engine based on Queuing Theory.
 */
public class Engine {
    // at or below this IOPS value the read ratio is left at zero
    private static final double EPSILON = 1e-20;
    private SliceMetadata meta = null;
    private DataSlice slice = null;

    private final Map<String, TypedDatastore> datastoreMap;
    private final Map<String, ScsiTargetApparent> scsiTargetApparentMap;
    private final Map<String, String> lvNameToCanonicalNameMap;
    private final Map<String, String> hostDiskIOMap;
    private final Map<String, String> hostDiskLatencyMap;
    private Map<String, String> syntheticLatenciesMap = null;

    // model supporting tiles
    private Tile hostDiskTile;
    private Tile diskTile;
    private Tile diskRgFrameTile;
    private Tile rgFrameTile;
    private Map<String, OqnDevice> hostDiskQueueMap;
    private Map<String, OqnDevice> diskQueueMap;
    private Map<String, OqnDevice> rgQueueMap;
    private Map<String, OqnDevice> frameQueueMap;

    // inventory substitute related
    private Map<String, String> frameToFrameTypeMap;
    private Map<String, String> dsToFrameMap;
    private Map<String, String> dsToRgMap;

    private Solver solver = new Solver();

    // divisor, to convert rd/sec + wr/sec to approximate IOPS
    private static final int IOPS_SIZE = 10;


    /**
     * Creates an instance of the Engine class.
     */
    public Engine(Set<String> hosts, Map<String, TypedDatastore> datastoreMap,
                  Map<String, ScsiTargetApparent> scsiTargetApparentMap,
                  Map<String, String> lvNameToCanonicalNameMap,
                  Map<String, String> hostDiskIOMap,
                  Map<String, String> hostDiskLatencyMap) {
        this.datastoreMap = datastoreMap;
        this.scsiTargetApparentMap = scsiTargetApparentMap;
        this.lvNameToCanonicalNameMap = lvNameToCanonicalNameMap;
        this.hostDiskIOMap = hostDiskIOMap;
        this.hostDiskLatencyMap = hostDiskLatencyMap;
        // notice createMetadata() implicitly uses these maps, so this call must follow assignments above
        createMetadata(hosts);
    }

    /**
     * Computes synthetic latencies for the host/datastore pairs of hostDiskIOMap
     * that have no latency in hostDiskLatencyMap.
     */
    public Map<String, String> solveSyntheticLatencies() {
        // A fresh slice is made on each call, so tiles and queue maps from an earlier call are
        // rebuilt, not merged.
        slice = new DataSlice(meta, 1);
        try {
            // create all the tiles and their queueing network devices' representation
            createHostDiskTile();
            // produce disk tile from host-disk tile
            diskTile = slice.createTileProjectionOn(hostDiskTile, "host");
            createDiskRgFrameTile();
            // project disk/rg/frame tile onto rg/frame
            rgFrameTile = slice.createTileProjectionOn(diskRgFrameTile, "disk");

            createRgDevices();
            // Oversimplified frame model.
            createFrameDevices();

            createDiskDevices();
            createHostDiskDevices();

            dumpDsFrameStructure();
            produceSyntheticLatencies();
        } catch (SliceException slex) {
            Logger.error(slex);
            // a model that could not be built gives no latency
            syntheticLatenciesMap = new HashMap<String, String>();
        }
        return syntheticLatenciesMap;
    }

    /**
     * Create host/disk tile of type hdio originating from hostDiskIOMap.
     */
    private void createHostDiskTile() throws SliceException {
        hostDiskTile = slice.getTile("hdio");
        for (String key : hostDiskIOMap.keySet()) {
            // key is presumed to consist of two tokens
            String[] tokens = key.split(" ");
            // Malformed keys are logged and skipped here; the other loops over hostDiskIOMap skip
            // every key that has no row in this tile.
            if (tokens != null && tokens.length == 2) {
                String host = tokens[0];
                String datastore = tokens[1];
                // make sure host is valid
                if (meta.getDomainsMap().get("host").getId(host) < 0) {
                    Logger.error("HOST_DATASTORE_IO: " + host + ": no such host.");
                    continue;
                }
                // make sure datastore is valid
                if (meta.getDomainsMap().get("disk").getId(datastore) < 0) {
                    Logger.error("HOST_DATASTORE_IO: " + datastore + ": no such datastore.");
                    continue;
                }
                // hostDiskIOMap.value should consist of two tokens, read and write, splitable by blank
                String value = hostDiskIOMap.get(key);
                String[] vtokens = value.split(" ");
                if (vtokens != null && vtokens.length == 2) {
                    long read;
                    long write;
                    try {
                        read = Long.parseLong(vtokens[0]);
                        write = Long.parseLong(vtokens[1]);
                    } catch (NumberFormatException e) {
                        Logger.error("HOST_DATASTORE_IO: " + key + "=>" + value + ": not a number.");
                        continue;
                    }
                    long rplusw = read + write;
                    // addRowForce creates the row before any setData for this key.
                    hostDiskTile.addRowForce(key);
                    hostDiskTile.setData(key, "read", 0, read);
                    hostDiskTile.setData(key, "write", 0, write);
                    hostDiskTile.setData(key, "rplusw", 0, rplusw);
                } else {
                    Logger.error("HOST_DATASTORE_IO: " + key + "=>" + value + ": need 2 values.");
                }
            } else {
                Logger.error("HOST_DATASTORE_IO: " + key + ": need host, datastore");
            }
        }
    }

    /**
     * Builds the disk/rg/frame tile and the datastore to frame and RG maps.
     */
    private void createDiskRgFrameTile() throws SliceException {
        diskQueueMap = new HashMap<String, OqnDevice>();
        rgQueueMap = new HashMap<String, OqnDevice>();
        frameQueueMap = new HashMap<String, OqnDevice>();
        hostDiskQueueMap = new HashMap<String, OqnDevice>();
        frameToFrameTypeMap = new HashMap<String, String>();
        dsToFrameMap = new HashMap<String, String>();
        dsToRgMap = new HashMap<String, String>();

        diskRgFrameTile = slice.getTile("diskrgframe");
        for (String key : hostDiskIOMap.keySet()) {
            // keys that createHostDiskTile rejected are skipped
            if (!hostDiskTile.tupleExists(key)) {
                continue;
            }
            String[] tokens = key.split(" ");
            String host = tokens[0];
            String disk = tokens[1];
            // Each datastore is classified once, even though several hosts may share it. Its read
            // and write figures come from diskTile, which already sums all hosts, so visiting it
            // again would only rewrite the same row.
            if (dsToFrameMap.containsKey(disk)) {
                continue;
            }
            // diskTile must already exist as the projection of hostDiskTile. That is why
            // solveSyntheticLatencies builds it before calling this method.
            long read = diskTile.getData(disk, "read", 0);
            long write = diskTile.getData(disk, "write", 0);
            long rplusw = diskTile.getData(disk, "rplusw", 0);

            TypedDatastore ds = datastoreMap.get(disk);
            String frameType = null;
            String frame = null;
            String rg = null;
            if (ds.getType().startsWith("NFS")) {
                frameType = "nfsserver";
                frame = ds.getRemoteHost();
                rg = "RG1";
                Logger.info("Datastore " + disk + ": NFS, frame is " + frame);
            } else {
                String fullLun = ds.getFirstExtent();
                String tAd = getTargetApparent(fullLun);
                if (tAd != null) {
                    String type = scsiTargetApparentMap.get(tAd).getScsiType();
                    Logger.info("Datastore " + disk + ": SCSI, type is " + type);
                    if (type.startsWith("iscsi")) {
                        frameType = "iscsiarray";
                        frame = scsiTargetApparentMap.get(tAd).getTcpAddress();
                        if (frame == null) {
                            Logger.error("No HostInternetScsiTargetTransport address, host " + host + ", datastore " + disk);
                            // Without a transport address the frame falls back to host:LUN, giving
                            // each such LUN its own frame.
                            frame = host + ":" + fullLun;
                        }
                        rg = "RG1";
                    } else if (type.startsWith("fcscsi")) {
                        frameType = "fcarray";
                        // All Fibre Channel datastores share the single frame "FC-array", so their
                        // load is pooled into one RG and one frame device.
                        frame = "FC-array";
                        rg = "RG1";
                    } else {
                        frameType = "localdisk";
                        frame = host + ":" + fullLun;
                        rg = "RG1";
                    }
                } else {
                    Logger.error("No SCSI transport found for ITL " + fullLun + " for " + disk);
                    frameType = "unknown";
                    frame = host + ":" + fullLun;
                    rg = "RG1";
                }
            }
            String rgID = frame + "$" + rg;
            // Only the first frame type recorded for a frame is kept. A later datastore resolving
            // to the same frame under another type does not change it.
            if (!frameToFrameTypeMap.containsKey(frame)) {
                frameToFrameTypeMap.put(frame, frameType);
            }
            dsToFrameMap.put(disk, frame);
            dsToRgMap.put(disk, rgID);

            String tuple = disk + " " + rg + " " + frame;
            if (!diskRgFrameTile.tupleExists(tuple)) {
                diskRgFrameTile.addRowForce(tuple);
            }
            diskRgFrameTile.setData(tuple, "read", 0, read);
            diskRgFrameTile.setData(tuple, "write", 0, write);
            diskRgFrameTile.setData(tuple, "rplusw", 0, rplusw);
        }
    }

    private void createRgDevices() throws SliceException {
        // create RG devices from rgFrame tile
        for (String key : rgFrameTile.getTuples()) {
            long read = rgFrameTile.getData(key, "read", 0);
            long write = rgFrameTile.getData(key, "write", 0);
            double aggreggates = rw2iops(read, write);
            double rRatio = 0;
            // With no traffic the read ratio stays 0 and no 0/0 division is attempted.
            if (aggreggates > EPSILON) {
                // The ratio uses the raw counts, not the aggregate: read 300 and write 100 give
                // 0.75. The guard on aggreggates keeps read + write above zero, so this never
                // divides by zero.
                rRatio = read / (double) (read + write);
            }
            // as of rg/frame tiling, a proper rgframe key is divided into two tokens, separated by single blank
            String tokens[] = key.split(" ");
            // Index 1 is the frame, because rgFrameTile tuples are "rg frame" after the disk
            // domain is projected away.
            String frame = tokens[1];
            String ft = frameToFrameTypeMap.get(frame);
            RaidModel rModel = null;
            // TODO: externalize RG models based on ft analysis
            if (ft.equals("nfsserver")) {
                // assume RAID1 of SAS disks unless otherwise known
                rModel = RaidModel.createRaid1(RaidModel.DiskType.Mechanical_SAS, rRatio, aggreggates);
            } else if (ft.equals("fcarray")) {
                // assume RAID5 of SAS disks unless otherwise known
                rModel = RaidModel.createRaid5(14, RaidModel.DiskType.Mechanical_SAS, rRatio, aggreggates);
            } else if (ft.equals("iscsiarray")) {
                // assume RAID5 of SAS disks unless otherwise known
                rModel = RaidModel.createRaid5(6, RaidModel.DiskType.Mechanical_SAS, rRatio, aggreggates);
            } else if (ft.equals("localdisk")) {
                // assume one disk unless otherwise known
                rModel = RaidModel.createJbod(1, RaidModel.DiskType.Mechanical_Generic, aggreggates);
            } else if (ft.equals("unknown")) {
                // assume one disk unless otherwise known
                rModel = RaidModel.createJbod(1, RaidModel.DiskType.Mechanical_Generic, aggreggates);
            }
            // Any frame type not matched above falls back to a one-disk JBOD, so every RG key gets
            // a device.
            if (rModel == null) {
                Logger.error("Engine: unable to create RAID model for frame type '" + ft + "'. JBOD model used.");
                // assume one disk unless otherwise known
                rModel = RaidModel.createJbod(1, RaidModel.DiskType.Mechanical_Generic, aggreggates);
            }
            OqnDevice rgDev = rModel.createOqn();
            rgQueueMap.put(key, rgDev);
        }
    }

    /**
     * Creates frame devices.  Oversimplified, a fixed response time per frame type.
     */
    private void createFrameDevices() throws SliceException {
        // create frame devices from rgFrame tile projected over rg
        Tile frameTile = slice.createTileProjectionOn(rgFrameTile, "rg");
        for (String frame : frameTile.getTuples()) {
            long read = frameTile.getData(frame, "read", 0);
            long write = frameTile.getData(frame, "write", 0);
            double aggreggates = rw2iops(read, write);
            // The frame models take only the aggregate rate.
            String ft = frameToFrameTypeMap.get(frame);
            SimpleOqnDevice frameDev = null;
            if (ft.equals("nfsserver")) {
                // assume 5ms resp time
                frameDev = SimpleOqnDevice.createXiSi(frame, aggreggates, .005);
            } else if (ft.equals("fcarray") || ft.equals("iscsiarray")) {
                // assume 3ms resp time
                frameDev = SimpleOqnDevice.createSiRi(frame, .001,
                        SimpleOqnDevice.createXiSi("primary", aggreggates, .003).getRi());
            } else if (ft.equals("localdisk")) {
                // assume 1ms resp time
                frameDev = SimpleOqnDevice.createXiSi(frame, aggreggates, .001);
            } else if (ft.equals("unknown")) {
                // assume 1ms resp time
                frameDev = SimpleOqnDevice.createXiSi(frame, aggreggates, .001);
            }
            // An unrecognised frame type leaves frameDev null, and the null is still stored.
            frameQueueMap.put(frame, frameDev);
        }
    }

    /**
     * Creates disk devices.
     */
    private void createDiskDevices() throws SliceException {
        // create disk devices from disk tile
        for (String key : diskTile.getTuples()) {
            long read = diskTile.getData(key, "read", 0);
            long write = diskTile.getData(key, "write", 0);
            double aggreggates = rw2iops(read, write);
            double resp = .001;
            SimpleOqnDevice dev = SimpleOqnDevice.createXiSi(key, aggreggates, resp);
            diskQueueMap.put(key, dev);
        }
    }

    /**
     * Creates host/disk devices.
     */
    private void createHostDiskDevices() throws SliceException {
        // create host/disk devices from host/disk tile
        for (String key : hostDiskTile.getTuples()) {
            long read = hostDiskTile.getData(key, "read", 0);
            long write = hostDiskTile.getData(key, "write", 0);
            double aggreggates = rw2iops(read, write);
            double resp = .002;
            SimpleOqnDevice dev = SimpleOqnDevice.createXiSi(key, aggreggates, resp);
            hostDiskQueueMap.put(key, dev);
        }
    }

    /**
     * Creates the {@link OqnNetwork} object for a particular host-datastore pair.
     */
    private OqnNetwork createOqnForHostDatastore(String host, String datastore) {
        String rgID = dsToRgMap.get(datastore);
        String frame = dsToFrameMap.get(datastore);
        // RG id = frame id + $ + RG name
        String rg1 = rgID.split("\\$")[1];
        // The lookup key follows the rg/frame tile's tuple order, "rg frame", because the disk
        // domain was projected away. It must match the keys put into rgQueueMap by
        // createRgDevices.
        String rgq = rg1 + " " + frame;
        OqnDevice rgDev = rgQueueMap.get(rgq);
        if (rgDev == null) {
            Logger.error("No rgDevice: " + rgq);
        }
        OqnDevice frameDev = frameQueueMap.get(frame);
        if (frameDev == null) {
            Logger.error("No frameDevice: " + frame);
        }
        OqnDevice diskDev = diskQueueMap.get(datastore);
        if (diskDev == null) {
            Logger.error("No diskDevice: " + datastore);
        }
        OqnDevice hostDiskDev = hostDiskQueueMap.get(host + " " + datastore);
        if (hostDiskDev == null) {
            Logger.error("No hostDiskDevice: " + host + " " + datastore);
        }
        // A missing device is only logged, so the network can receive nulls; what the solver does
        // with them is left to OqnNetwork and Solver.
        return new OqnNetwork(rgDev, frameDev, diskDev, hostDiskDev);
    }

    /**
     * Initializes {@link #syntheticLatenciesMap}.
     */
    private void produceSyntheticLatencies() {
        syntheticLatenciesMap = new HashMap<String, String>();
        for (String hostDiskPair : hostDiskIOMap.keySet()) {
            if (!hostDiskTile.tupleExists(hostDiskPair)) {
                continue;
            }
            String[] hd = hostDiskPair.split(" ");
            String host = hd[0];
            String disk = hd[1];
            // only pairs without a measured latency get a synthetic one
            if (!hostDiskLatencyMap.containsKey(hostDiskPair)) {
                OqnNetwork net = createOqnForHostDatastore(host, disk);
                // solver.solve yields a double; round() adds .5 and truncates toward zero, so 2.4
                // becomes 2 and 2.5 becomes 3. This holds only for non-negative values, since -2.7
                // would give -2.
                long latency = round(solver.solve(net));
                syntheticLatenciesMap.put(hostDiskPair, latency + "");
            }
        }
    }

    /**
     * Rounds the value.
     */
    private long round(double value) {
        // Truncating cast after adding one half: 1.49 gives 1 and 1.5 gives 2. For negative inputs
        // the cast truncates toward zero, which is not the nearest value.
        return (long) (value + .5);
    }

    /**
     * Returns the key of the SCSI target holding the given LUN, or null if none is found.
     */
    private String getTargetApparent(String fullLun) {
        try {
            String[] lunParts = fullLun.split(":");
            if (lunParts.length == 3) {
                String adapterTarget = lunParts[0] + ":" + lunParts[1];
                String lun = lunParts[2];
                for (String key : scsiTargetApparentMap.keySet()) {
                    // Suffix matching is used: a LUN of the form "a:b:n" matches any target whose
                    // key ends in "a:b" and that holds a LUN key "lun-...-n". The first hit in map
                    // iteration order wins.
                    if (key.endsWith(adapterTarget)) {
                        for (String lunKey : scsiTargetApparentMap.get(key).getLuns().keySet()) {
                            if (lunKey.startsWith("lun-") && lunKey.endsWith("-" + lun)) {
                                return key;
                            }
                        }
                    }
                }
            } else {
                // assume this is LVM-xx-xxxx alias
                for (String key : lvNameToCanonicalNameMap.keySet()) {
                    if (lvNameToCanonicalNameMap.get(key).endsWith(fullLun)) {
                        String[] parts = lvNameToCanonicalNameMap.get(key).split("-");
                        if (parts.length > 2) {
                            String hostId = parts[0] + "-" + parts[1];
                            String lvName = key;
                            for (String tAdKey : scsiTargetApparentMap.keySet()) {
                                if (tAdKey.startsWith(hostId)) {
                                    for (String aliasKey : scsiTargetApparentMap.get(tAdKey).getLuns().values()) {
                                        if (aliasKey.equals(lvName)) {
                                            return tAdKey;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return null;
    }

    /**
     * Initializes the meta data for storage slice representation.<br>
     * <br>
     * Four domains are used: "host", formed from the given host names, "disk", formed from
     * the datastoreMap keys, "rg" and "frame".
     */
    private void createMetadata(Set<String> hosts) {
        if (meta == null) {
            meta = new SliceMetadata();
            Domain diskDom = new Domain("disk");
            meta.getDomainsMap().put("disk", diskDom);
            Domain hostDom = new Domain("host");
            meta.getDomainsMap().put("host", hostDom);
            Domain rgDom = new Domain("rg");
            meta.getDomainsMap().put("rg", rgDom);
            Domain frameDom = new Domain("frame");
            meta.getDomainsMap().put("frame", frameDom);

            SliceMetadata.Metric m1 = meta.createMetric("read", false);
            SliceMetadata.Metric m2 = meta.createMetric("write", false);
            SliceMetadata.Metric m3 = meta.createMetric("rplusw", false);

            TupleType tup11 = new TupleType(new Domain[]{hostDom, diskDom});
            SliceMetadata.OType ot11 = meta.new OType("hdio", tup11, new SliceMetadata.Metric[]{m1, m2, m3});
            meta.getOtypesMap().put("hdio", ot11);

            TupleType tup12 = new TupleType(new Domain[]{diskDom, rgDom, frameDom});
            SliceMetadata.OType ot12 = meta.new OType("diskrgframe", tup12, new SliceMetadata.Metric[]{m1, m2, m3});
            meta.getOtypesMap().put("diskrgframe", ot12);

            // Domains are filled last; ids from getId are negative for names never added, which
            // createHostDiskTile uses to reject unknown hosts and datastores.
            for (String host : hosts) {
                hostDom.addValue(host);
            }
            for (String dsource : datastoreMap.keySet()) {
                diskDom.addValue(dsource);
            }
        }
    }

    /**
     * Produces a printout of the datastore-frame grouping for debug purposes.
     */
    private void dumpDsFrameStructure() {
        for (String ds : dsToFrameMap.keySet()) {
            String fid = dsToFrameMap.get(ds);
            Logger.debug(ds + " " + fid + " " + frameToFrameTypeMap.get(fid));
        }
    }

    /**
     * Converts reads and writes per sec to an aggregate value of the same.<br>
     */
    private double rw2iops(long read, long write) {
        return rw2iops(read, write, IOPS_SIZE);
    }

    /**
     * Converts reads and writes per sec to an aggreggate value of the same.<br>
     * <br>
     * This is a very rough estimate for a brute force mapping of read+write to IOPS.
     */
    private double rw2iops(long r, long w, double chunkSize) {
        // Sum divided by the chunk size, with IOPS_SIZE of 10: read 300 and write 200 give 500 /
        // 10 = 50.0. A zero chunk size yields Infinity or NaN rather than an exception, because
        // the division is done in double.
        return (r + w) / chunkSize;
    }
}
