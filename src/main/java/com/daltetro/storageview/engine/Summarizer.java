/*
 * Builds a storage view model from two fact bases: one answers "objecttype" and attribute queries
 * about hosts, datastores, LUN links, SCSI targets and LVs, and the other holds metric series. The
 * constructor fills the tiles of one data slice in a fixed order: host NIC traffic sums, per
 * VM-host-datastore read, write and CPU sums, per-host CPU totals by volume, NFS traffic split
 * across VMs by those totals, and host-datastore latencies, including synthetic ones from Engine.
 * Each step reads tiles or maps that the steps before it wrote. buildModel then turns the
 * host-datastore tile into HostDatastore records, each with a latency and its VMs ordered by
 * throughput, and adds LUN-backed links that have no VM rows.
 */
package com.daltetro.storageview.engine;

import com.daltetro.storageview.Logger;
import com.daltetro.storageview.factbase.FactBase;
import com.daltetro.storageview.service.Datastore;
import com.daltetro.storageview.service.Host;
import com.daltetro.storageview.service.HostDatastore;
import com.daltetro.storageview.service.StorageViewData;
import com.daltetro.storageview.service.VirtualMachine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Summarizer {


  /**
   * cFb is queried by "objecttype" and by object attributes, while dFb is queried for series such
   * as net.received and disk.deviceWriteLatency. Both are also handed to IoStrand, whose strands
   * supply the per-VM and per-host series.
   */
  private FactBase cFb;
  private FactBase dFb;
  private IoStrand ioStrand;
  /**
   * readTile is the slice's "vmstrands" tile, keyed by "vm host datastore". vmTile and
   * hostDiskTile are projections of it, used with vm keys and with "host datastore" keys.
   * hostNicTile holds "host nic" rows. Each stays null until its populate step runs.
   */
  private Tile readTile;
  private Tile vmTile;
  private Tile hostNicTile;
  private Tile hostDiskTile;
  private SliceMetadata metadata;
  private DataSlice slice;


  /**
   * Threshold below which a volume's summed CPU usage counts as zero in computeNfsIo, so the share
   * division is skipped for that strand.
   */
  private static final double EPSILON = 0.00001d;  //  this is really so-called "epsilon zero"

  /**
   * Maps a host id to its PerHostData. It stays null until buildPerHostUsageMap runs, so
   * computeNfsIo must come after it.
   */
  private Map<String, PerHostData> perHostDataMap = null;



  /**
   * Order matters here. buildPerHostUsageMap reads the cpuusage that populateReadData writes into
   * vmTile, and computeNfsIo needs both hostNicTile and perHostDataMap. populateHostLatencies
   * projects readTile only after the NFS split has been written, so its host-datastore read and
   * write totals include NFS traffic.
   */
  public Summarizer (FactBase cFb, FactBase dFb) {
    this.cFb = cFb;
    this.dFb = dFb;

    ioStrand  = new IoStrand (this.cFb, this.dFb);

    metadata = SliceMetadata.createVmStrands ();
    slice = new DataSlice (metadata, 1);

    populateHostnicData ();
    populateReadData ();
    buildPerHostUsageMap ();

    // A failure in the NFS split is logged and construction goes on; rows not yet rewritten keep
    // the sums from populateReadData.
    try {
      computeNfsIo ();
    } catch (Exception e) {
      Logger.error (e);
    }

    populateHostLatencies ();

  } //  Summarizer() constructor


  /**
   * Must run only on a fully constructed instance, since it reads hostDiskTile and readTile. Each
   * call returns a new StorageViewData stamped with the current time in milliseconds.
   */
  public StorageViewData buildModel(String esxRsc, String loginName) {

    StorageViewData data = new StorageViewData();
    data.setState("ready");
    data.setUtcTimestamp(new Date().getTime());
    data.setEsx(esxRsc);
    data.setLoginName(loginName);

    //  Building the host to lun map for later access.

    Map<String, String> hdToCanMap = new HashMap<String, String> ();

    // Keys join host and datastore ids with "$", so host "h1" and datastore "ds2" give "h1$ds2".
    // Links without a "can" attribute are left out, and a later link for the same pair replaces an
    // earlier one.
    for (String h : cFb.findObjects ("objecttype", "HostStorage")) {
      String host = cFb.lookup (h, "host");
      String ds = cFb.lookup (h, "datastore");
      String lun = cFb.lookup (h, "can");

      if (lun != null)
        hdToCanMap.put (host + "$" + ds, lun);
    }

    ArrayList<HostDatastore> hdList = new ArrayList<HostDatastore>();

    // One HostDatastore per row of the host-datastore tile, in the order getMetricSorted returns
    // for writelatency. Row names are "host datastore", so token 0 is the host id and token 1 the
    // datastore id; display names come from the first fact base.
    for (Pair dataEntry : hostDiskTile.getMetricSorted ("writelatency", 0, false)) {

      String host = dataEntry.getName().split(" ")[0];
      String ds = dataEntry.getName().split(" ")[1];
      String esxHost = ioStrand.getcFb().lookup(host, "summary.config.name");
      String store =  ioStrand.getcFb().lookup(ds, "dsname");

      Host hsHost = new Host (host, esxHost);
      Datastore hsStore = new Datastore(ds, store);
      HostDatastore hd = new HostDatastore();

      hd.setHost(hsHost);
      hd.setDatastore(hsStore);

      // This tile value is either the averaged host strand latency or a synthetic value written by
      // populateSyntheticHostLatencies.
      Long trueLatency = dataEntry.getValue();  //  default value for the case the device latency of the lun is absent

      String lun = hdToCanMap.get (host + "$" + ds);

      if (lun != null) {
        String hostLun = host + ":" + lun;
        // The key is the host id and LUN joined by a colon, the form under which device metrics
        // are looked up in dFb.
        String devWriteLat = dFb.lookup (hostLun, "disk.deviceWriteLatency");

        // When the LUN has a device write latency series, its average replaces the tile value.
        if (devWriteLat != null)
          trueLatency = new Long (Utils.makeTotalSummary (RunLongs.parseArray (devWriteLat), "AVG"));
      }

      // Adding 0D unboxes the Long and widens it to double.
      hd.setLatency (0D + trueLatency);
      hdList.add(hd);

          //  Find read/write throughput per vm
      ArrayList<VirtualMachine> vmList = new ArrayList<VirtualMachine>();
                              //    Each entry in the read tile map is
                              //        K: "vm host datastore" domain offsets,  V: Tile.LongArray[] of metrics
      for(Map.Entry e : readTile.getData().entrySet()) {
        // Every readTile row is scanned for every host-datastore pair, so the work grows with
        // pairs times rows. The three key tokens are offsets into the tile's domains in the order
        // vm, host, datastore, and only rows whose host and datastore match this pair are kept.
        String key = (String) e.getKey();
        String[] tokens = key.split(" ");
        int vmOffset = Integer.parseInt(tokens[0]);
        int hostOffset = Integer.parseInt(tokens[1]);
        int datastoreOffset = Integer.parseInt(tokens[2]);

        String vmTuple = readTile.getOtype().getTupleType().getDomains().get(0).getValues().get(vmOffset);
        String hostTuple = readTile.getOtype().getTupleType().getDomains().get(1).getValues().get(hostOffset);
        String datastoreTuple = readTile.getOtype().getTupleType().getDomains().get(2).getValues().get(datastoreOffset);
        if (hostTuple.equals(host) && datastoreTuple.equals(ds)) {
          String name = ioStrand.getcFb().lookup(vmTuple, "name");
          VirtualMachine vm = new VirtualMachine(vmTuple, name);
          // Throughput is the first value of metric array 5 of the row divided by 3600; for
          // example, 7200 becomes 2.0.
          vm.setThroughput(((Tile.LongArray[]) e.getValue())[5].getAll()[0] / 3600D);
          vmList.add(vm);
        }
      }

          //  sort vmList by aggregated throughputs, descending
      Collections.sort(vmList, new Comparator<VirtualMachine>() {
        @Override
        public int compare(VirtualMachine vm1, VirtualMachine vm2) {
          // Comparing vm2 to vm1 reverses the natural order, so throughput descends.
          // Collections.sort is stable, so ties keep the row scan order.
          return vm2.getThroughput().compareTo(vm1.getThroughput());
        }
      });

      hd.setVms(vmList.toArray(new VirtualMachine[0]));  //    vms are filled per host-datastore pair, in throughput sort order descending
    } //  for (Pair dataEntry : ...)


    // This second pass adds host-datastore links that have a LUN but no record from the tile pass.
    // An exception stops the pass, but the records gathered so far are still returned.
    try {
      for (String hh : cFb.findObjects ("objecttype", "HostStorage")) {
        String lun = cFb.lookup (hh, "can");

        if (lun == null)
          continue;

        String host = cFb.lookup (hh, "host");
        String ds = cFb.lookup (hh, "datastore");


            //  Skip NFS datastores.
        String dsType = ioStrand.getcFb().lookup (ds, "dstype");
        // A null dsType is skipped as well, so only links with a known type that does not start
        // with "NFS" go on.
        if (dsType != null && !dsType.startsWith ("NFS")) {

          boolean seen = false;

          // Linear search by host and datastore uuid; pairs already listed keep their tile-based
          // record.
          for (HostDatastore hos : hdList) {
            if (hos.getHost ().getUuid ().equals (host) && hos.getDatastore ().getUuid ().equals (ds)) {
              seen = true;
              break;
            }
          }

          if (!seen) {
                  //  Add to datastores ...
            String esxHost = ioStrand.getcFb().lookup(host, "summary.config.name");
            String store =  ioStrand.getcFb().lookup(ds, "dsname");

            Logger.info ("Host-Datastore link with zero VMs found: " + esxHost + " " + store);

            String hostLun = host + ":" + lun;
            String devWriteLat = dFb.lookup (hostLun, "disk.deviceWriteLatency");

            // A link without a device write latency series is logged as having zero VMs but is not
            // added.
            if (devWriteLat != null) {
              Host hsHost = new Host (host, esxHost);
              Datastore hsStore = new Datastore(ds, store);
              HostDatastore hd = new HostDatastore();

              hd.setHost(hsHost);
              hd.setDatastore(hsStore);

              Long trueLatency;
              long latencies[] = RunLongs.parseArray (devWriteLat);

              trueLatency = new Long (Utils.makeTotalSummary (latencies, "AVG"));
              hd.setLatency (0D + trueLatency);
              hd.setVms (new VirtualMachine [0]);  //  no VMs whatsoever
              hdList.add(hd);
            } //  if (devWriteLat)
          } //  if (!seen)
        } //  link covers
      } //  for()
    } catch (Exception e) {
      Logger.error (e);
    }

    data.setHostDatastores(hdList.toArray(new HostDatastore[0]));
    return data;
  } //  buildModel()


      //  Hostnic tuples are host name-nic name pairs.  The host name
      //  matches the net.* managed performance object name.
  private void populateHostnicData () {
    // Rows are forced in with two values in the order received, transmitted, both as decimal
    // strings.
    hostNicTile = slice.getTile ("hostnic");

    Collection<String> names = dFb.findObjects ("net.received");
    for (String hostName : names) {
      // Only names starting with "host-" or "ha-host" that contain a colon are used. They are
      // split at the first colon, so "host-7:vmnic1" gives host "host-7" and nic "vmnic1"; an
      // empty nic part is skipped.
      if (!(hostName.startsWith ("host-") || hostName.startsWith ("ha-host")) || !hostName.contains (":"))  //  do not mess with weird objects
        continue;
      String name = hostName.substring (hostName.indexOf (":") + 1);
      if (name.length() == 0)
        continue;
      String host = hostName.substring (0, hostName.indexOf (":"));

      String received = String.valueOf (Utils.makeTotalSummary (RunLongs.fromString (dFb.lookup (hostName, "net.received")).toArray (), "SUM"));
      String transmitted = String.valueOf (Utils.makeTotalSummary (RunLongs.fromString (dFb.lookup (hostName, "net.transmitted")).toArray (), "SUM"));

      try {
        hostNicTile.addRowForce (host + " " + name, new String [] {received, transmitted});
      } catch (SliceException e) {
        Logger.error (e);
      }
    } //  for (hostName)
  } //  populateHostnicData()


  private void populateReadData () {
    // Each VM strand becomes one row keyed by VM, its host from getVmHost and datastore. rplusw is
    // the sum of the two totals, so read 300 and write 200 give 500.
    readTile = slice.getTile ("vmstrands");

    for (IoStrand.Data strand : ioStrand.getAllVmIoStrands ()) {
      String vmHost = strand.getFrom () + " " + ioStrand.getVmHost (strand.getFrom ()) + " " + strand.getDatastore ();

      long [] vio = strand.getRead ();
      long readAgg = Utils.makeTotalSummary (vio, "SUM");

      vio = strand.getWrite ();
      long writeAgg = Utils.makeTotalSummary (vio, "SUM");

      try {
        readTile.addRowForce (vmHost);
        readTile.setData (vmHost, "read", 0, readAgg);
        readTile.setData (vmHost, "write", 0, writeAgg);
        readTile.setData (vmHost, "rplusw", 0, readAgg + writeAgg);
      } catch (Tile.TupleExistsException e) {
        Logger.error (e);
      } catch (SliceException e) {
        Logger.error (e);
      }
    } // for (IoStrand.Data)

        //  Populate cpu usage now

    Tile diskHostTile = slice.createTileProjectionOn (readTile, "disk");
    // The two projections drop "disk" and then "host"; the first token of each resulting tuple is
    // used as the VM below.
    this.vmTile = slice.createTileProjectionOn (diskHostTile, "host");

    for (String vmHostDs : vmTile.getTuples ()) {
      String list [] = vmHostDs.split (" ");
      String vm = list [0];

      // Each strand of the VM writes its summed usage series to the same vmTile row.
      for (IoStrand.Data strand : ioStrand.getVmStrands (vm)) {
        long [] cpu = strand.getUsage ();

        long cpuUsage = Utils.makeTotalSummary (cpu, "SUM");

        try {
          vmTile.setData (vmHostDs, "cpuusage", 0, cpuUsage);
        } catch (SliceException e) {
          Logger.error (e);
        }
      } // for strand
    } //  for vmset

        //  Collection of Pairs, each pair is VM, cpu usage.
    Collection <Pair> cpuValues = vmTile.getMetricAnyOrder ("cpuusage", 0);

    // Each pair names a VM and its usage, which is written to the "vm host" row of diskHostTile
    // and to the VM's row of vmTile. It then goes to the readTile rows selected by "vm" through
    // setDataWhere.
    for (Pair p : cpuValues) {
      String vm = p.getName ();
      String host = ioStrand.getVmHost (vm);
      String vmHostTuple = vm + " " + host;

      try {
        diskHostTile.setData (vmHostTuple, "cpuusage", 0, p.getValue ());
        vmTile.setData (vm, "cpuusage", 0, p.getValue ());
      } catch (SliceException e) {
        Logger.error (e);
      }
    }

    try {
      readTile.setDataWhere ("cpuusage", 0, "vm", cpuValues);
    } catch (SliceException e) {
      Logger.error (e);
    }

  } //  populateReadData()





  private void buildPerHostUsageMap () {

    perHostDataMap = new HashMap<String, PerHostData> ();

        //  from vmstrands get some numbers towards calculating per-host storage bandwidth, it will come handy later.

    for (IoStrand.Data strand : ioStrand.getAllVmIoStrands ()) {
      // Only three-level VM strands count. getTo() serves as the volume key and getFrom() as the
      // VM.
      if (strand.getLevels () != 3)
        continue;

      String host1 = ioStrand.getVmHost (strand.getFrom ());
      if (!perHostDataMap.containsKey (host1)) {
        perHostDataMap.put (host1, new PerHostData ());
      }

      // If the tile lookup fails, the VM is still recorded with usage 0 and so gets no share of
      // NFS traffic.
      long vmCpuUsage = 0L;
      try {
        vmCpuUsage = vmTile.getData (strand.getFrom (), "cpuusage", 0);
      } catch (SliceException e) {
        Logger.error (e);
      }

      perHostDataMap.get (host1).addVolVmCpuUsage (strand.getTo (), strand.getFrom (), vmCpuUsage);
    } //  for (strand)

    // Totals are computed only after every strand has been added, so each volume sum covers all of
    // its VMs.
    for (String host: perHostDataMap.keySet ()) {
      perHostDataMap.get (host).calculate ();
    }

  } //  buildPerHostUsageMap


  /**
   * Logs each host, its volumes and each VM's usage, then the volume total; the totals exist only
   * after buildPerHostUsageMap has run calculate.
   */
  private void dumpPerHostDataMap () {
    Logger.info ("============ Per-host data map ============");
    for (Map.Entry e : perHostDataMap.entrySet ()) {
      String host = (String) e.getKey ();
      Logger.info ("Host " + host);

      PerHostData hostData = (PerHostData) e.getValue ();
      for (Map.Entry sub : hostData.volVmCpuUsage.entrySet ()) {
        String vol = (String) sub.getKey ();
        Logger.info ("   Storage " + vol);

        for (Map.Entry particular : ((Map<String, Double>) sub.getValue ()).entrySet ()) {
          String vm = (String) particular.getKey ();
          Logger.info ("       VM " + vm + "     " + particular.getValue ());
        }

        Logger.info ("       Total               " + hostData.volCpuUsage.get (vol));
      }
    } //  for (host)
    Logger.info ("===========================================");
  }


  //  Host nics have received and transmitted summaries only.
  //  For NFS datastores these host packets are broken down by VMs, according to the shares of their CPU usage in total.
  private void computeNfsIo () throws Exception {
    // Projecting the "hostnic" tile on "nic" gives rows looked up below by host id alone, holding
    // that host's received and transmitted values.
    Tile perHostNicTile = slice.createTileProjectionOn (hostNicTile, "nic");

    for (IoStrand.Data strand : ioStrand.getAllVmIoStrands ()) {
      // Only strands whose datastore type equals "NFS" exactly are split.
      if (!strand.getDatastoreType ().equals ("NFS"))
        continue;

      String host = ioStrand.getVmHost (strand.getFrom ());
      PerHostData d = perHostDataMap.get (host);

      long received = 0L, transmitted = 0L;
      try {
        // If either lookup fails, the value left at 0 gives the VM zero traffic for it.
        received = perHostNicTile.getData (host, "received", 0);
        transmitted = perHostNicTile.getData (host, "transmitted", 0);
      } catch (SliceException e) {
        Logger.error (e);
      }
      double volCpuUsage = d.volCpuUsage.get (strand.getTo ());

      if (volCpuUsage < EPSILON)  //  Some VMs attached to the NFS don't use it at all.  Then "volCpuUsage" is zero.  Skip.
        continue;

      double vmCpuUsage = d.volVmCpuUsage.get (strand.getTo ()).get (strand.getFrom ());

      // Both usages are cut to long, and the multiply comes before the divide. For example,
      // received 1000, VM usage 30 and volume usage 120 give 30000 / 120 = 250.
      long vReceived = (received * (long) vmCpuUsage) / (long) volCpuUsage;
      long vTransmitted = (transmitted * (long) vmCpuUsage) / (long) volCpuUsage;

          //  So now I know how much the host transmitted and received for the given VM.  So basically, this is NFS IO.
      String vmHostDs = strand.getFrom () + " " + host + " " + strand.getDatastore ();

      try {
        // These writes replace the read, write and rplusw values that populateReadData set for
        // this NFS row.
        readTile.setData (vmHostDs, "read", 0, vReceived);
        readTile.setData (vmHostDs, "write", 0, vTransmitted);
        readTile.setData (vmHostDs, "rplusw", 0, vReceived + vTransmitted);
      } catch (SliceException e) {
        Logger.error (e);
      }
    } //   for strands

    // The projections are rebuilt after the NFS writes so the per-VM sums include them.
    // setDataMetricInterval then copies read, write and rplusw into vmTile.
    Tile diskHostTile = slice.createTileProjectionOn (readTile, "disk");
    Tile hostTile = slice.createTileProjectionOn (diskHostTile, "host");

    Collection <Pair> coll = hostTile.getMetricAnyOrder ("read", 0);
    Collection <Pair> collW = hostTile.getMetricAnyOrder ("write", 0);
    Collection <Pair> collRW = hostTile.getMetricAnyOrder ("rplusw", 0);

    try {
      vmTile.setDataMetricInterval (coll, "read", 0);
      vmTile.setDataMetricInterval (collW, "write", 0);
      vmTile.setDataMetricInterval (collRW, "rplusw", 0);
    } catch (SliceException e) {
      Logger.error (e);
    }
  } //  computeNfsIo()



  private void populateHostLatencies () {
    // Projecting readTile on "vm" gives "host datastore" rows whose read and write sums already
    // include the NFS split.
    hostDiskTile = slice.createTileProjectionOn (readTile, "vm");

    for (IoStrand.Data strand : ioStrand.getAllHostIoStrands ()) {
      String hds = strand.getFrom () + " " + strand.getDatastore ();

      // Each latency is the average of the host strand's series.
      Long readLatency = new Long (Utils.makeTotalSummary (strand.getReadLatency (), "AVG"));
      Long writeLatency = new Long (Utils.makeTotalSummary (strand.getWriteLatency (), "AVG"));

      try {
        hostDiskTile.setData (hds, "readlatency", 0, readLatency);
        hostDiskTile.setData (hds, "writelatency", 0, writeLatency);
      } catch (SliceException e) {
        Logger.error (e);
      }
    } //  for


    try {
      // This runs after the measured latencies, so Engine's values replace writelatency for the
      // pairs it returns. On failure the measured values stay.
      populateSyntheticHostLatencies ();
    } catch (Exception e) {
      Logger.error ("Error in calculating synthetic latencies");
      Logger.error (e);
    }


        //  Copy the host's storage latencies to each VM strand
    for (IoStrand.Data vmStrand : ioStrand.getAllVmIoStrands ()) {
      // A VM whose host-datastore pair has no tile row raises SliceException, which is logged;
      // that VM row keeps no copied latency.
      String host = ioStrand.getVmHost (vmStrand.getFrom ());  //  extract VM's host from VM itself

      String hds = host + " " + vmStrand.getDatastore ();

      try {
        long readLatency = hostDiskTile.getData (hds, "readlatency", 0);  //  extract host's storage latency from hosts-disk tile
        long writeLatency = hostDiskTile.getData (hds, "writelatency", 0);  //  extract host's storage latency from hosts-disk tile

        hds = vmStrand.getFrom () + " " + host + " " + vmStrand.getDatastore ();  //  reassemble correct key
        readTile.setData (hds, "readlatency", 0, readLatency);  //  set the latency from host, if any
        readTile.setData (hds, "writelatency", 0, writeLatency);  //  set the latency from host, if any
      } catch (SliceException e) {
        Logger.error (e);
      }
    } //  for all disk
  } //  populateHostLatencies


  private void populateSyntheticHostLatencies ()
      throws Exception {

    // getHostDatastoreIoMap reads hostDiskTile, so this may run only after hostDiskTile has been
    // created and filled.
    Engine engine = new Engine(this.getHostIds(), getDatastoreMap(), getScsiTargetApparentMap(),
        this.getLvNameToCanonicalNameMap(), getHostDatastoreIoMap(), getHostDatastoreLatencyMap());

    Map<String, String> synthetics = engine.solveSyntheticLatencies();

    for (Map.Entry<String, String> input : synthetics.entrySet()) {

      String hds = input.getKey();
      String value = input.getValue();  //  write latency

      // The write latency string is parsed as a long. A non-numeric value throws, which ends the
      // loop and is logged by populateHostLatencies.
      hostDiskTile.setData (hds, "writelatency", 0, Long.parseLong(value));
    } //  for (input: synthetics)
  } //  populateSyntheticHostLatencies()


  private Map<String, ScsiTargetApparent> getScsiTargetApparentMap() {

    Map<String, ScsiTargetApparent> targetMap = new HashMap<String, ScsiTargetApparent>();

    // Attributes starting with "lun-" are stored under their full attribute name; other attributes
    // are ignored.
    for (String st : cFb.findObjects ("objecttype", "ScsiTargetApparent")) {

      ScsiTargetApparent scsiTarget = new ScsiTargetApparent();
      scsiTarget.setName(st);

      for (String a : cFb.findAttributesForObject(st)) {

        if ("scsitype".equals(a)) {
          scsiTarget.setScsiType(cFb.lookup(st, a));
        } else if ("tcpaddress".equals(a)) {
          scsiTarget.setTcpAddress(cFb.lookup(st, a));
        } else if (a.startsWith("lun-")) {
          scsiTarget.getLuns().put(a, cFb.lookup(st, a));
        }
      }

      targetMap.put(st, scsiTarget);
    } //  for (st)

    return targetMap;
  } //  getScsiTargetApparentMap()


  private Map<String, String> getLvNameToCanonicalNameMap() {
    Map<String, String> result = new HashMap<String, String>();

    // LVs without a canonicalname are left out, and the first match ends the attribute scan.
    for (String st : cFb.findObjects ("objecttype", "LV")) {

      for (String a : cFb.findAttributesForObject(st)) {
        if ("canonicalname".equals(a)) {
          result.put(st, cFb.lookup(st, a));
          break;
        }
      } //  for (a)
    } //  for (st)

    return result;
  } //  getLvNameToCanonicalNameMap()


  private Map<String, TypedDatastore> getDatastoreMap() {
    Map<String, TypedDatastore> store = new HashMap<String, TypedDatastore>();

    // A datastore with none of the three attributes is still added, carrying only its id.
    for (String ds : cFb.findObjects ("objecttype", "Datastore")) {

      TypedDatastore datastore = new TypedDatastore();
      datastore.setId(ds);
      for (String a : cFb.findAttributesForObject(ds)) {

        if ("dstype".equals(a)) {
          datastore.setType(cFb.lookup(ds, a));
        } else if ("dsremotehost".equals(a)) {
          datastore.setRemoteHost(cFb.lookup(ds, a));
        } else if ("dsfirstextent".equals(a)) {
          datastore.setFirstExtent(cFb.lookup(ds, a));
        }
      }

      store.put(ds, datastore);
    } //  for (ds)

    return store;
  } //  getDatastoreMap()


  private Set<String> getHostIds() {
    Set<String> result = new HashSet<String>();
    // Using a set collapses any repeated host id.
    result.addAll(cFb.findObjects ("objecttype", "Host"));
    return result;
  }


  private Map<String, String> getHostDatastoreIoMap () throws SliceException {
    HashMap<String, String> result = new HashMap<String, String>();
    String value = null;

    for (String hds : hostDiskTile.getTuples ()) {
      // Integer division by 60, so read 125 and write 200 give the value "2 3".
      long iopsRead = hostDiskTile.getData (hds, "read", 0) / 60L;
      long iopsWrite = hostDiskTile.getData (hds, "write", 0) / 60L;

      value = "" + iopsRead + " " + iopsWrite;

      result.put (hds, value);
    } //  for (hds)

    return result;
  } //  getHostDatastoreIoMap()


  private Map<String, String> getHostDatastoreLatencyMap () throws SliceException {
    HashMap<String, String> result = new HashMap<String, String>();

    for (IoStrand.Data strand : ioStrand.getAllIoStrands ()) {

      // Only two-level strands are used, keyed by their source and datastore.
      if (strand.getLevels () != 2)
        continue;

      String hds = strand.getFrom () + " " + strand.getDatastore ();

      // Pairs without a read latency series are left out. The value is "read write" from the two
      // series averages.
      if (strand.getReadLatency () != null) {
        Long readLatency = new Long (Utils.makeTotalSummary (strand.getReadLatency (), "AVG"));
        Long writeLatency = new Long(Utils.makeTotalSummary (strand.getWriteLatency (), "AVG"));

        result.put (hds, readLatency + " " + writeLatency);
      }
    } //  for

    return result;
  } //  getHostDatastoreLatencyMap()



    //  This class contains per-host CPU usage data: by volume, per-vm CPU usage, and the total per volume.
  private class PerHostData {

    /**
     * Volume to a map of VM to CPU usage, filled by addVolVmCpuUsage.
     */
    private Map<String, Map<String, Double>> volVmCpuUsage;
    /**
     * Volume to summed CPU usage, written only by calculate.
     */
    private Map<String, Double> volCpuUsage;

    public PerHostData () {
      this.volVmCpuUsage = new HashMap<String, Map<String, Double>> ();
      this.volCpuUsage = new HashMap<String, Double> ();
    }


    /**
     * The inner map for a volume is created on first use, and a repeated VM on the same volume
     * replaces the earlier value.
     */
    public void addVolVmCpuUsage (String volume, String vm, double cpuUsageInMfreq) {
      if (!volVmCpuUsage.containsKey (volume))
        volVmCpuUsage.put (volume, new HashMap<String, Double> ());
      volVmCpuUsage.get (volume).put (vm, new Double (cpuUsageInMfreq));
    }


    /**
     * Each total is rebuilt from scratch, so a repeated call gives the same result; for example,
     * usages 10.0 and 25.5 give 35.5.
     */
    public void calculate () {
      for (String volume : volVmCpuUsage.keySet ()) {
        double sumMfreq = 0D;

        Map<String, Double> subMap = volVmCpuUsage.get (volume);

        for (String vmName : subMap.keySet ()) {
          double vmCpuMfreq = subMap.get (vmName).doubleValue ();

          sumMfreq += vmCpuMfreq;
        } //  for (vmName)

        volCpuUsage.put (volume, new Double (sumMfreq));
      } //  for (volume)
    } //  calculate()
  } //  PerHostData{}


} //  Summarizer{}
