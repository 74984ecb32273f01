package com.daltetro.storageview.engine;

import com.daltetro.storageview.Logger;
import com.daltetro.storageview.factbase.FactBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The IoStrand class organizes and computes the various performance data
 *  of Strand objects, both at the Host level, and the VMs.
 */

public class IoStrand {

  private String           vcVersion = null;
  private FactBase         cFb;      // ConfigFb from LIS
  private FactBase         dFb;      // PerformanceFb from LIS
  private Map<String,String> vmHostMap;   // key=vm, val=host
  private Map<String,Set<String>> hostVmMap;   // key=host, val=vms
  private Map<String, Data> fromToDataMap; // key = host or VM+ full_path/datastore
  private Set<String> storageSet;
  private Collection<String> hostList;

  private Map<String,Map<String,String>> hostLvMap;  // key1 = host, key2 = lun, val = lv_id/ts
  private Map<String,Map<String,String>> lvHostMap;  // key1 = lv_id, key2 = host, val = lun:lun/ts
  private Map<String,String> canonicalLvMap; // key=host,can val=lv_id

  public IoStrand (FactBase cFb, FactBase dFb) {
    this.cFb = cFb;
    this.dFb = dFb;
    vmHostMap = new HashMap<String,String>();
    hostVmMap = new HashMap<String,Set<String>>();
    fromToDataMap = new HashMap<String,Data>();
    storageSet = new HashSet<String>();
    // The order matters: the LV maps must exist before createData resolves extents. createData
    // must run before computeData, and vmHostMap must be filled before any Data is built, because
    // computeLevels reads it.
    buildHostLvMap ();
    buildCanonicalLvMap ();
    createData ();
    computeData ();
  }

  public Collection<String> getAllHosts () {
    return hostVmMap.keySet();
  }

  public FactBase getcFb () {
    return cFb;
  }

  public FactBase getdFb () {
    return dFb;
  }

  public String getVcVersion () {
    return vcVersion;
  }

  public Collection<String> getVms (String host) {
    // This returns null for a host with no powered-on VMs, and it returns the live internal set.
    return hostVmMap.get (host);
  }

  public String getVmHost (String vm) {
    return vmHostMap.get (vm);
  }

  public Collection<Data> getVmStrands (String vm) {
    ArrayList<Data> strands = new ArrayList<Data>();
    for (String ds : storageSet) {
      String key = vm + ds;
      if (fromToDataMap.containsKey (key)) {
        strands.add (fromToDataMap.get (key));
      }
    }
    return strands;
  }

  public Data getFromToData (String from, String to) {
    String key = from + to;
    return fromToDataMap.get (key);
  }

  public Data getFromToData (String key) {
    return fromToDataMap.get (key);
  }

  public Collection<Data> getHostStrands (String host) {
    ArrayList<Data> strands = new ArrayList<Data>();
    for (String ds : storageSet) {
      String key = host + ds;
      if (fromToDataMap.containsKey (key)) {
        strands.add (fromToDataMap.get (key));
      }
    }
    return strands;
  }

  public List<Data> getAllIoStrands () {
    ArrayList<Data> ioStrands = new ArrayList <Data>();
    ioStrands.addAll (fromToDataMap.values ());
    return ioStrands;
  }

  public List<Data> getAllHostIoStrands () {
    ArrayList<Data> ioStrands = new ArrayList <Data>();
    for (Data data : fromToDataMap.values ()) {
      // Level 2 marks host-sourced strands and level 3 marks VM-sourced strands, as set by
      // computeLevels.
      if (data.getLevels () == 2) {
        ioStrands.add (data);
      }
    }
    return ioStrands;
  }

  public List<Data> getAllVmIoStrands () {
    ArrayList<Data> ioStrands = new ArrayList <Data>();
    for (Data data : fromToDataMap.values ()) {
      if (data.getLevels () == 3) {
        ioStrands.add (data);
      }
    }
    return ioStrands;
  }

  /////////////
  // Details //
  /////////////

  // HostLvMap
  public void printHostLvMap() {
    Logger.info ("\nIoStrand.hostLvMap:");
    for (Map.Entry<String,Map<String,String>> entry1 : hostLvMap.entrySet ()) {
      Logger.info (entry1.getKey ());
      Map<String,String> map2 = entry1.getValue ();
      for (Map.Entry<String,String> entry2 : map2.entrySet ()) {
        Logger.info ("  " + entry2.getKey () + " = " + entry2.getValue ());
      }
    }
  }

  // LvHostMap
  public void printLvHostMap() {
    Logger.info ("\nIoStrand.lvHostMap:");
    for (Map.Entry<String,Map<String,String>> entry1 : lvHostMap.entrySet ()) {
      Logger.info (entry1.getKey ());
      Map<String,String> map2 = entry1.getValue ();
      for (Map.Entry<String,String> entry2 : map2.entrySet ()) {
        Logger.info ("  " + entry2.getKey () + " = " + entry2.getValue ());
      }
    }
  }

  // canonicalLvMap
  public void printCanonicalLvMap () {
    Logger.info ("\nIoStrand.canonicalLvMap:");
    for (Map.Entry<String,String> entry : canonicalLvMap.entrySet ()) {
      Logger.info ("  " + entry.getKey () + " = " + entry.getValue ());
    }


  }

  /////////////////
  // HELPERS     //
  /////////////////

  private void buildHostLvMap () {
    vcVersion = cFb.lookup ("vmware", "apiversion");
    Logger.info ("Building Host-LV mapping, version is " + vcVersion);
    hostLvMap = new HashMap<String,Map<String,String>>();
    lvHostMap = new HashMap<String,Map<String,String>>();

    Collection<String> attrs;

    String type = "objecttype";
    String typeVal = "ScsiTargetApparent";
    attrs = cFb.findObjects (type, typeVal);
    if (attrs == null) {
      Logger.error ("buildHostLvMap: no targets!");
      return;
    }

    // it's possible that an objectTypeValue has mutiple LUNs/LVs

    for (String target : attrs) {
      // target has the form: hostId-vHbaId-target, e.g. <host>-vmhba35-C0:T6

      // split host id and vhba_id
      String[] hostId_vHbaId_tgt = target.split("-");
      // Any '-' inside the host id gives more than three parts, and such a target is skipped.
      if (hostId_vHbaId_tgt != null && hostId_vHbaId_tgt.length == 3) {
        // make sure the length of array is 3, in case of some target are invalid.
        String hostId_vHbaId = hostId_vHbaId_tgt[0] + "-" + hostId_vHbaId_tgt[1];
        String tgt = hostId_vHbaId_tgt[2]; // we don't know for sure, we could be connecting 0:0, or 4:2, etc.
        if (!hostLvMap.containsKey (hostId_vHbaId)) {
          hostLvMap.put (hostId_vHbaId, new HashMap<String,String>());
        }
        Map<String,String> lvMap = hostLvMap.get (hostId_vHbaId);

        // This overwrites the outer attrs collection. That is harmless only because the outer
        // for-each already holds its own iterator.
        attrs = cFb.findAttributesForObject (target);  // finds all connections from a target to each LV.
        for (String attr : attrs) {
          if (attr.startsWith ("lun-")) {
            String lun = attr.substring (4); // the lun
            // get scsitype
            String scsiType = cFb.lookup (target, "scsitype");
            String tgt_lun = tgt + ":" + lun;
            String lvId = cFb.lookup (target, attr);
            lvId = cleanLvId (lvId);
            // The forward map stores scsiType-lvId. The reverse map below puts scsiType last, and
            // the parsing code depends on both orders.
            String newlvId = scsiType + "-" + lvId;
            lvMap.put (tgt_lun, newlvId);

            // build reverse map
            if (!lvHostMap.containsKey(lvId)) {
              lvHostMap.put(lvId, new HashMap<String,String>());
            }
            Map<String,String> m = lvHostMap.get(lvId);
            String tgt_lun_scsiType = tgt + ":" + lun + "-" + scsiType;
            m.put(hostId_vHbaId, tgt_lun_scsiType);
          }
        }
      } else {
        // invalid target ignore
        Logger.error (" buildHostLvMap: ignoring bad target object name: " + target);
      }
    }
  }

  private void buildCanonicalLvMap () {

    canonicalLvMap = new HashMap<String,String>();

    for (String lv : cFb.findObjects ("objecttype", "LV")) {
      // An LV simply contains a canonical name in an attribute.
      // Query for the values, but may return multiple, or none.
      if (cFb.findValues ("canonicalname", lv) == null) {
        continue;
      }

      for (String canonicalValue : cFb.findValues ("canonicalname", lv)) {  // canonicalname or for 5.1: canonicalReference
        if (canonicalValue != null) {
          String host = null;
          String lun = null;
          String lvId = null;
          if (lv.contains ("HostStorageDeviceInfo@")) {
            // for vc51, use the hostname, not the manufacturer for the lvId.
            // This will ensure proper mapping
            lvId = cFb.lookup (lv, "name").split ("-")[2];
          } else {
            lvId = lv;
          }

          String[] values = canonicalValue.split ("-");

          // we assume canonical has the pattern:
          // eui|mpx.hostId-vHbaId-targetNumber:LUN#:partition
          // where partition may be omitted.
          if (values.length >= 3) {
            // The host id must match the hostId_vHbaId form from buildHostLvMap so keys line up
            // with hostLvMap.
            host = values[0] + "-" + values[1];
            lun = values[2];  // contains: tgt:lun:partNum
            String key = host + "," + lun;

            // go with what we we get
            canonicalLvMap.put (key, lvId);
          }
        }
      }
    }
  }

  private String cleanLvId (String lv_id) {
     // in case we need to clean up vc51 lvIds
     String lunKeyPrefix = "key-vim.host.ScsiTopology.Lun-";

    // remove the prefix in case target and lun is connected to LV in one connection object
    if (lv_id.startsWith(lunKeyPrefix)) {
      // example lv: key-vim.host.ScsiTopology.Lun-6-02000009006c0000000000000005611dd0114359374d453030
      // example lun: C0:L2-k2vim_2Ehost_2EScsiTopology_2ELun_2D23-02000059006c0000000000000005611dd0114359374d453030
      // we change this to: C0:L2-23-0200...
      lv_id = lv_id.substring(lunKeyPrefix.length());
    } else if (lv_id.contains(lunKeyPrefix)){
      // starts with a tgt:lun
      int prefixIndex = lv_id.indexOf(lunKeyPrefix);
      // Removes the marker plus the one character before it, so
      // "C0:L2-key-vim.host.ScsiTopology.Lun-23-0200..." becomes "C0:L2-23-0200...". A marker at
      // index 0 takes the startsWith branch instead, so prefixIndex-1 is never negative here.
      lv_id = lv_id.substring(0, prefixIndex-1) + "-" + lv_id.substring((prefixIndex + lunKeyPrefix.length()));
    }
    return lv_id;
  }

  /**
   * Collect all the VMs
   */
  private void createData () {

    // First find all the Hosts
    Collection<String> hosts = cFb.findObjects ("objecttype", "Host");
    hostList = new ArrayList<String>();

    for (String host : hosts) {
      String connectState = cFb.lookup (host, "connectionstate");
      if (connectState != null && connectState.equals ("connected")) {
        hostList.add (host);
      } else {
        Logger.info ("IoStrand: createData: " + host + " - connectionState = " + connectState + ": ignoring.");
      }
    }

    // Now find all the VMs, and extract the storage of each
    Collection<String> vms = cFb.findObjects ("objecttype", "VM");

    for (String vm : vms) {
      String powerState = cFb.lookup (vm, "runtime.powerstate");
      // Only VMs whose power state ends in "On" are counted; a null state is skipped.
      if (powerState != null && powerState.endsWith ("On")) {

        // VM has a pointer to its current host, and visa versa

        String host = cFb.lookup (vm, "host");
        if (host == null) {
          Logger.error (" createData: " + vm + " has no host!");
          // skip this VM, its probably orphaned or something
          continue;
        }

        // **Double-check the host power state. Sometimes a VM will show a
        // vmusesds, when the host is rebooting, yet it doesn't show up
        // in the metrics data.
        String hostConnectState = cFb.lookup (host, "connectionstate");
        if (hostConnectState != null && hostConnectState.equals ("connected")) {

          // A VM keeps the first host seen. A later duplicate still adds it to that host's set.
          if (vmHostMap.get (vm) == null) {
            vmHostMap.put (vm, host);
          }

          if (hostVmMap.get (host) == null) {
            hostVmMap.put (host, new HashSet<String>());
          }
          hostVmMap.get (host).add (vm);

          // Get the list of VMs Datastores
          Collection<String> dstores = cFb.findValues ("vmusesds", vm);
          // There should be at least 1
          if (dstores == null) {
            Logger.error (" createData: VM " + vm + ": no Datastores!");
            continue;
          }
          for (String dstore : dstores) {
            extractStorage (vm, host, dstore);
          }
        }
      }
    }
  }

  private void extractStorage (String vm, String host, String dstore) {
    String context = "extractStorage " + vm + " " + host + " " + dstore;

    String dsType = cFb.lookup (dstore, "dstype");
    if (dsType == null) {
      Logger.error (context + " - no dstype!");
    } else if (dsType.startsWith ("NFS")) {
      String remoteHost = cFb.lookup (dstore, "dsremotehost");
      if (remoteHost == null) {
        Logger.error (context + " : NFS, but has no remote host!");
        return;
      }
      String remotePath = cFb.lookup (dstore, "dsremotepath");
      String remote = remoteHost + ":" + remotePath;
      createVmDataNfs (vm, host, remote, dstore);

    } else if (dsType.startsWith ("VMFS")) {
      createVmDataVmfs (vm, host, dstore);
    } else {
      Logger.error (context + ": bad dstype: " + dsType);
    }
  }

  private void createVmDataVmfs (String vm, String host, String dstore) {
    // First do the first known extent
    String dsFirstExtent = cFb.lookup (dstore, "dsfirstextent");
    if (dsFirstExtent == null) {
      Logger.error (dstore + " : no first extent!");
      return;
    }

    String[] args = findLvNewStyle (host, dsFirstExtent);
    // A null first slot means there was no canonical match, so the capacity-based old API lookup
    // is used instead.
    if (args [0] != null) {

      createVmDataVmfs (vm, host, args [0], dsFirstExtent, dstore, args [1]);

      // Now do the other extent, if present
      //TODO Maybe: loop over dsotherextents?
      String dsOtherExtent = cFb.lookup (dstore, "dsotherextent");
      if (dsOtherExtent == null) {
        return;
      }
      args = findLvNewStyle (host, dsOtherExtent);
      if (args [0] != null) {
        createVmDataVmfs (vm, host, args [0], dsOtherExtent, dstore, args [1]);
      }
    } else {
      // old style
      createVmDataVmfsOldApi (vm, host, dstore);

    }
  }

  private String []findLvNewStyle (final String host, final String extent) {

    Map<String,String> m = hostLvMap.get (host);
    String[] ret = new String[2];
    if (m == null) {
      Logger.error ("  findLv: bad host: " + host);
      return ret;
    }

    // look for canonical name match
    if (canonicalLvMap.containsKey (host + "," + extent)) {
      // match - get what we need
      ret [0] = canonicalLvMap.get (host + "," + extent);
      //find the correlating value via hostLvMap
      if (m.containsKey (extent)) {
        // host to lv
        String value = m.get (extent);
        // This is the host-side form scsiType-lvId, so the type is the text before the first dash.
        // A value with no dash makes substring throw.
        String scsiType = value.substring (0, value.indexOf ("-"));
        ret [1] = scsiType;
        return ret;
      } else {
        // lv to host
        Map<String,String> hm = lvHostMap.get (ret [0]);

        if (hm == null) {
          Logger.error (" findLvNewStyle for " + host + ", " + extent + " -- transport not found in lvHostMap.");
          ret [1] = null;
          return ret;
        }


        if (hm.containsKey (host)) {
          // we are looking for a mapping of this host
          String value = hm.get (host);
          // 0:0-k2vim_2ehost_2escsitopology_2elun_2d20-020000680 host:val
          String scsiType = value.substring (value.indexOf ("-") + 1);
          ret [1] = scsiType;
          return ret;
        } else {
          // call any host
          for (String wildCardHost: hm.keySet ()) {
            String value = hm.get (wildCardHost);
            String scsiType = value.substring (value.indexOf ("-") + 1);
            ret [1] = scsiType;
            return ret;
          }
        }
      }
    } else {
      // old style
      ret [0] = null;
      ret [1] = null;
    }
    return ret;
  }

  private void createVmDataVmfsOldApi (String vm, String host, String dstore) {

    // First do the first known extent
    String dsFirstExtent = cFb.lookup (dstore, "dsfirstextent");
    if (dsFirstExtent == null) {
      Logger.error (dstore + " : no first extent!");
      return;
    }

    String capacityStr = cFb.lookup (dstore,  "dscapacitymb");
    if (capacityStr == null) {
      Logger.error ("   extractStorage: No capacity for Datastore " + dstore);
      return;
    }
    int capacity = Integer.parseInt (capacityStr);

    // We know the Datastore: find its Logical Volume.

    String[] returnedArgs = findLvOldStyle (dsFirstExtent, host, capacity);
    String lvCanonical = returnedArgs [0];
    String lvId = returnedArgs [1];
    String scsiType = returnedArgs [2];
    if (lvCanonical == null) {
      Logger.error (" Failed resolving canonical name " + dsFirstExtent + " for " + vm);
      return;
    } else if (!lvId.equals (dsFirstExtent)) {
      Logger.info (" " + vm + " " + host + " " + dsFirstExtent + " -> changing to " + lvId);
    }

    createVmDataVmfs (vm, host, lvCanonical, lvId, dstore, scsiType);

    // Now do the other extent, if present
    String dsOtherExtent = cFb.lookup (dstore, "dsotherextent");
    if (dsOtherExtent == null) {  // FIXME: do all the extents
      return;
    }
    capacityStr = cFb.lookup (dstore,  "dscapacitymb");
    if (capacityStr == null) {
      Logger.error ("   extractStorage: No capacity for Datastore " + dstore);
      return;
    }

    // The second extent reuses the datastore's total capacity, not the extent's own size; the
    // value fetched again above is not parsed.
    returnedArgs = findLvOldStyle (dsOtherExtent, host, capacity);

    lvCanonical = returnedArgs [0];
    lvId = returnedArgs [1];
    scsiType = returnedArgs [2];
    if (lvCanonical == null) {
      return;
    }
    createVmDataVmfs (vm, host, lvCanonical, lvId, dstore, scsiType);
  }

  //
  // returns an array of 3 strings, where:
  // args[0] = lv_id/canonical
  // args[1] = lun # returned. Could be same as passed in; or could be changed to something else
  // args[2] = scsiType
  //
  private String[] findLvOldStyle (final String extent, final String host, final int capacity) {

    String[] ret = new String[3];
    Map<String,String> m = hostLvMap.get (host);
    if (m == null) {
      Logger.error ("  findLv: bad host: " + host);
      return ret;
    }
    // First look for exact match, since this is the likely case

    if (m.containsKey (extent)) {
      String scsiTypeLvId = m.get (extent);
      String scsiType = scsiTypeLvId.substring (0, scsiTypeLvId.indexOf ("-"));
      ret [0] = scsiTypeLvId.substring (scsiTypeLvId.indexOf ("-") + 1);
      ret [1] = extent;
      ret [2] = scsiType;
      return ret;
    }
    Logger.error ("IoStrand.findLv(): no match for " + extent);
    // No exact match, so search for an LV whose capacity is at most 256 MB larger
    for (String lunID : m.keySet ()) {
      String scsiTypeLvId = m.get (lunID);
      String stype = scsiTypeLvId.substring (0, scsiTypeLvId.indexOf ("-"));
      String lvId = scsiTypeLvId.substring (scsiTypeLvId.indexOf ("-") + 1);
      String can = cFb.lookup (lvId, "capacitymb");
      if (capacityMatch (capacity, can)) {
        ret [0] = lvId;
        ret [1] = lunID;
        ret [2] = stype;
        return ret;
      }
      Logger.error ("No match: " + capacity + " <> " + can);
    }
    // Couldn't find a match
    return ret;
  }

  private boolean capacityMatch (int capacity, String can) {
    if (can == null) {
      return false;
    }
    // A match needs the LV to be between 0 and 256 MB larger than the datastore. For example, a
    // capacity of 10240 matches an LV of 10240 through 10496.
    int delta = Integer.parseInt (can) - capacity;
    return (delta >= 0 && delta <= 256);
  }

  private void createVmDataVmfs (String vm, String host, String can, String lvId, String dstore, String scsiType) {
    Data vd;
    // The key is the plain concatenation vm+lvId, with no separator. Entries are made only once,
    // so the first datastore's canonical and scsiType win for a repeated pair.
    vd = fromToDataMap.get (vm + lvId);
    if ( vd == null) {
      fromToDataMap.put (vm + lvId, new Data (vm, lvId, can, dstore));
      fromToDataMap.get (vm + lvId).setScsiType (scsiType);
    }

    vd = fromToDataMap.get (host + lvId);
    if (vd == null) {
      fromToDataMap.put (host + lvId, new Data (host, lvId, can, dstore));
      fromToDataMap.get (host + lvId).setScsiType (scsiType);
    }
    storageSet.add (lvId);
  }

  private void createVmDataNfs (String vm, String host, String remote, String dstore) {
    // Use a very heavy-handed approach
    Data vd;
    vd = fromToDataMap.get (vm + remote);
    if (vd == null) {
      fromToDataMap.put (vm + remote, new Data (vm, remote, dstore));
    }

    vd = fromToDataMap.get (host + remote);
    if (vd == null) {
      fromToDataMap.put (host + remote, new Data (host, remote, dstore));
    }
    // storageSet gathers every target, so getVmStrands and getHostStrands can rebuild keys as
    // source+target.
    storageSet.add (remote);
  }

  /////////////////////
  // Compute Data
  /////////////////////

  public void computeData () {
    for (String k : fromToDataMap.keySet ()) {
      // k is a host or VM followed by an lv id or NFS remote path
      Data dataPiece = fromToDataMap.get (k);
      fillData(dataPiece);
    }
  }

  private void fillData(Data data) {

     String datastore = data.getDatastore();

    // Any type starting with "NFS" takes this branch, as in extractStorage, which makes strands
    // only for datastores that have a dstype.
    if (cFb.lookup(datastore, "dstype").startsWith("NFS")) { // FIXME: NFS

       if (data.getLevels() == 2) {
         // write
         data.setWrite (lookupNfsDiskData(data, "net.transmitted"));
         // read
         data.setRead (lookupNfsDiskData(data, "net.received"));
       } else {
         // cpu usage
         data.setUsage (lookupCpuData(data, "cpu.usagemhz"));
       }

     } else {
       // write
       data.setWrite (lookupData(data, "disk.write"));
       // read
       data.setRead (lookupData(data, "disk.read"));
       // Host I/O Strands have Read/Write Latency
       if (data.getLevels() == 2) {
         // read latency
         data.setReadLatency (lookupData(data, "disk.deviceReadLatency"));
         // write latency
         data.setWriteLatency (lookupData(data, "disk.deviceWriteLatency"));
       }
     }
   }

  private long[] lookupData (Data dataPiece, String metricName) {
    // if we are looking up host/disky stuff, modify the can so we can
    // find the data

    // The first lookup uses the raw canonical, even when it is null.
    String metric = dFb.lookup (dataPiece.getFrom() + ":" + dataPiece.getCanonical(), metricName);
    if (metric == null) {
      // this can happen, because we know which LUNs are connected, but maybe
      // the storage array didn't assign the scsitype to the logical volume
      // in which case our target connction checks out, but it is a LUN not an LV.

      // manipulate the canonical - trim kick-the-tires
      String newCan = null;
      // findCan looks up the strand's target:lun key, its "to".
      if (dataPiece.getLevels () == 2) {
        newCan = findCan (dataPiece.getFrom(), dataPiece.getTo(), metricName);
      } else {
        // get storage
        newCan = findCan (getVmHost (dataPiece.getFrom()), dataPiece.getTo(), metricName);
      }
      // The Data entry is changed to the recovered canonical; when findCan fails it keeps its
      // own. A later lookup on the same strand then starts from that value.
      if (newCan != null) {
        dataPiece.setCanonical (newCan);
      }
      metric = dFb.lookup (dataPiece.getFrom() + ":" + dataPiece.getCanonical(), metricName);

      if (metric == null) {
        Logger.error (" lookupData: " + dataPiece.getFrom() + ":" + dataPiece.getCanonical() + " " + metricName + " not found.");
        return null;
      }
    }

    long[] mData = RunLongs.parseArray(metric);

    long[] mDataRet;
    if (metricName.contains("Latency")) {
      // Latency Metrics require an average for the condensed summary
      mDataRet = new long[1];
      // Latency arrays collapse to one averaged value, while read and write keep hourly sums. Code
      // reading these arrays must expect length 1 for latency.
      mDataRet [0] = Utils.makeTotalSummary (mData, "AVG");
    } else {
      mDataRet = Utils.makeHourlySummaries(mData, "SUM");
    }

    return mDataRet;
  }

  private String findCan (String host, String scsiTgtLun, String metricName) {
    // manipulate the canonical - trim kick-the-tires
    String lvId = null;
    Map<String, String> hm = hostLvMap.get (host);
    if (hm == null) {
      Logger.error("findCan: no entry for " + host);
      return null;
    }
    if (hm.containsKey (scsiTgtLun)) {
      // look up the id
      lvId = hm.get (scsiTgtLun);
      // A hostLvMap value has the form scsiType-lvId, so the id is all after the first dash.
      lvId = lvId.substring (lvId.indexOf ("-") + 1);
      // match to canonical
      for (String key : canonicalLvMap.keySet()) {
        // canonicalLvMap keys are "host,tgt:lun", so the part before the comma chooses the host
        // and the part after is the canonical returned.
        if (key.split(",")[0].equals (host)) {
          String newCan = key.split (",")[1];
          if (canonicalLvMap.get (key).equals (lvId)) {
            return newCan;
          }
        }
      }
      Logger.error ("findCan: no match for " + scsiTgtLun);
      return null;
    } else {
      // how can this be possible, if we got here??!

      Logger.error ("findCan: " + host +  " has no matching entry for " + scsiTgtLun);
      return null;
    }

  }

  public long[] lookupNfsDiskData (Data dataPiece, String metricName) {

    long metricData[] = null;

    Collection<String> objects = dFb.findObjects (metricName);
    for (String obj : objects) {
      // Objects are named "<source>:<instance>".
      if (obj.startsWith (dataPiece.getFrom() + ":")) {
        String data = dFb.lookup (obj, metricName);
        if (data == null) {
          continue;
        }

        long[] dlongs = RunLongs.parseArray(data);

        if (metricData == null) {
          metricData = new long[dlongs.length];
          for (int i = 0; i < dlongs.length; i++) {
            metricData[i] = dlongs[i];
          }
        } else {
          // we already put in a array so de-null it; a longer series widens it
          if (dlongs.length > metricData.length) {
            metricData = Arrays.copyOf (metricData, dlongs.length);
          }
          for (int i = 0; i < dlongs.length; i++) {
            metricData[i] += dlongs[i];
          }
        }
      }
    }

    if (metricData == null) {
      // When nothing matched, an empty array is summarised rather than returning null, unlike
      // lookupData and lookupCpuData.
      metricData = new long[0];
    }

    return Utils.makeHourlySummaries(metricData, "SUM");
  }

  public long[] lookupCpuData (Data dataPiece, String metricName) {
    // CPU metrics are keyed by the source followed by ":" with no device.
    String metric = dFb.lookup (dataPiece.getFrom() + ":", metricName);
    if (metric == null) {

      Logger.error ("lookupCpuData: " + dataPiece.getFrom() + ":"  + " " + metricName + " not found.");
      return null;
    }

    long[] mData = RunLongs.parseArray(metric);
    return Utils.makeHourlySummaries(mData, "SUM");
  }

  // Dump
  public void dump () {
    Logger.info ("Number of I/O Strands = " + fromToDataMap.keySet ().size());

    for (String k : fromToDataMap.keySet ()) {

      Data ioStrand = fromToDataMap.get (k);
      Logger.info (ioStrand.toString ());
    }
  }

  public class Data {
    private int levels;               // 2 or 3
    private String from;              // host or vm
    private String to;                // host, ds, path, or lun
    private long write[];
    private long read[];
    private long readLatency[];
    private long writeLatency[];
    private long usage[];
    private String canonical;
    private String datastore;         // path
    private String datastoreType;     // VMFS or NFS
    private String scsiType;

    public Data (String from, String to, String dstore) {
      this.from = from;
      this.to = to;
      this.datastore = dstore;
      computeLevels ();
      datastoreType = "NFS";
    }

    public Data (String from, String to, String canonical, String dstore) {
      this.from = from;
      this.to = to;
      this.canonical = canonical;
      this.datastore = dstore;
      computeLevels ();
      datastoreType = "VMFS";
    }

    public int getLevels () {
      return levels;
    }

    public void setLevels (int levels) {
      this.levels = levels;
    }

    public String getFrom () {
      return from;
    }

    public void setFrom (String from) {
      this.from = from;
    }

    public long[] getWrite () {
      return write;
    }

    public void setWrite (long[] write) {
      this.write = write;
    }

    public long[] getRead () {
      return read;
    }

    public void setRead (long[] read) {
      this.read = read;
    }

    public String getDatastore () {
      return datastore;
    }

    public void setDatastore (String datastore) {
      this.datastore = datastore;
    }

    public long[] getReadLatency () {
      return readLatency;
    }

    public void setReadLatency (long[] readLatency) {
      this.readLatency = readLatency;
    }

    public long[] getWriteLatency () {
      return writeLatency;
    }

    public void setWriteLatency (long[] writeLatency) {
      this.writeLatency = writeLatency;
    }

    public String getTo () {
      return to;
    }

    public void setTo (String to) {
      this.to = to;
    }

    public long[] getUsage () {
      return usage;
    }

    public void setUsage (long[] usage) {
      this.usage = usage;
    }

    public String getDatastoreType () {
      return datastoreType;
    }

    public void setDatastoreType (String datastoreType) {
      this.datastoreType = datastoreType;
    }

    public String getCanonical () {
      return canonical;
    }

    public void setCanonical (String canonical) {
      this.canonical = canonical;
    }

    public String getScsiType () {
      return scsiType;
    }

    public void setScsiType (String scsiType) {
      this.scsiType = scsiType;
    }

    public void computeLevels () {
      // Host-gathered metrics have two levels, while VM-gathered metrics
      // have three: VM, Host, and LUN.
      levels = vmHostMap.containsKey (from) ? 3 : 2;

    }

    @Override
    public String toString() {
      return new StringBuilder()
        .append(" ")
        .append(from)
        .append("->")
        .append(to)
        .append(", can = ")
        .append(canonical)
        .append(" ds = ")
        .append(datastore)
        .append("\n")
        .append(" ")
        .append(datastoreType)
        .append(", ")
        .append(scsiType).toString ();

    }
  }

}
