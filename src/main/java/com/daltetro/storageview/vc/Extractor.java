package com.daltetro.storageview.vc;

import com.daltetro.storageview.Logger;
import com.daltetro.storageview.factbase.FactBase;
import com.vmware.vim25.ArrayOfDatastoreHostMount;
import com.vmware.vim25.ArrayOfHostFileSystemMountInfo;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostBlockAdapterTargetTransport;
import com.vmware.vim25.HostFibreChannelTargetTransport;
import com.vmware.vim25.HostFileSystemMountInfo;
import com.vmware.vim25.HostInternetScsiTargetTransport;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostParallelScsiTargetTransport;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostScsiTopology;
import com.vmware.vim25.HostScsiTopologyInterface;
import com.vmware.vim25.HostScsiTopologyLun;
import com.vmware.vim25.HostScsiTopologyTarget;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostTargetTransport;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.LocalDatastoreInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VmfsDatastoreInfo;

/**
 * This class contains methods for extracting facts from a variety of VirtualCenter/vCenter (VC)
 * Managed Object instances (VM, Host, and Datastore objects). It also provides factory
 * PropertySpec objects that are used when invoking the PropertyCollector's retrieveProperties()
 * method to extract attributes from these objects.
 */
public class Extractor
{
    private final FactBase factBase;

    public Extractor( FactBase factBase )
    {
        this.factBase = factBase;
    }


    /**
     * Returns a PropertySpec object for creating PropertySpecs used to query a Host object
     * for needed properties, including the Storage Device topology graph.
     * @return A PropertySpec for querying HostSystem objects in VC.
     */
    public static PropertySpec getHostAttributes()
    {
        // The property paths listed here must match the names extractHost compares with equals().
        // A path added without a matching branch is silently ignored.
        PropertySpec pspec = new PropertySpec();
        pspec.setType("HostSystem");
        pspec.setPathSet(new String[] {"summary.config.name", "runtime.connectionState", "config.storageDevice", "config.fileSystemVolume.mountInfo"} );
        return pspec;
    }

    /**
     * Returns a PropertySpec object for creating PropertySpecs used to query a VirtualMachine
     * object for needed properties.
     * @return A PropertySpec for querying VirtualMachine objects in VC.
     */
    public static PropertySpec getVmAttributes()
    {
        // These three paths are exactly the ones extractVm reads. "runtime.powerState" controls
        // whether the other two are used.
        PropertySpec pspec = new PropertySpec();
        pspec.setType("VirtualMachine");
        pspec.setPathSet(new String[] {"name", "runtime.powerState", "runtime.host"} );
        return pspec;
    }


    /**
     * Extracts generalized attributes about this Virtual Center instance to the FactBase.
     * Added attributes:
     *   - "vmware:objecttype" = "VC"
     *   - "vmware:apitype" = <The API type>
     *   - "vmware:apiversion" = <The API version>
     */
    public void extractVc( String apiType, String apiVersion )
    {
        // These are recorded under the fixed subject "vmware" rather than an object id.
        this.factBase.addFact("vmware", "objecttype", "VC");
        this.factBase.addFact("vmware", "apitype", apiType);
        this.factBase.addFact("vmware", "apiversion", apiVersion);
    }

    /**
     * Extracts given properties for a Datastore instance to the FactBase.
     * @param ocont An ObjectContent object retrieved from VC using the PropertyCollector's
     *      retrieveProperties() method, supplying the Datastore instance and requested
     *      properties.
     * Added attributes:
     *   - "<dsid>:objecttype" = "Datastore"
     *   - "<dsid>:dscapacitymb" = <Datastore capacity, in megabytes>
     *   - "<dsid>:dsfirstextent" = <Name of first device extent>
     *   - "<dsid>:dsotherextent" = <Name of second device extent>
     *   - "<dsid>:dsname" = <Datastore name>
     *   - "<dsid>:dstype" = <Datastore type: VMFS, NFS, etc.>
     *   - "<vmid>:vmusesds" = <dsid> for each vm that uses this Datastore
     *   - "<hid>-<path>:datastore" = <dsid>
     *   - "<hid>-<path>:host" = <hid>
     */
    public void extractDatastore( ObjectContent ocont )
    {
        // Expected properties:
        //   - summary.name and summary.type

        //   - info (DynamicProperty), containing contents DatastoreInfo object

        //   - host (DynamicProperty) that contains an array of DatastoreHostMount objects,
        //     each of which specifies a host id that has this Datastore mounted and a
        //     reference to a HostMountInfo object that specifies a filesystem path and
        //     mountpoint for the datastore

        //   - vm (DynamicProperty)

        String dsid = ocont.getObj().get_value();
        this.factBase.addFact(dsid, "objecttype", "Datastore");
        // Get DynamicProperties for ObjectContent
        DynamicProperty[] dprops = ocont.getPropSet();
        for (int j = 0; j < dprops.length; ++j)
        {
            // If Datastore's name...
            if (dprops[j].getName().endsWith("summary.name"))
            {
                this.factBase.addFact(dsid, "dsname", dprops[j].getVal().toString());
            }
            else if (dprops[j].getName().endsWith("summary.type"))
            {
                this.factBase.addFact(dsid, "dstype", dprops[j].getVal().toString());
            }
            else if (dprops[j].getName().endsWith("info"))
            {
                DatastoreInfo dsinfo = (DatastoreInfo) dprops[j].getVal();
                // If this is a VMFS (block-backed) datastore...
                if (dsinfo instanceof VmfsDatastoreInfo)
                {
                    VmfsDatastoreInfo vmfsInfo = (VmfsDatastoreInfo) dsinfo;
                    HostVmfsVolume vol = vmfsInfo.getVmfs();
                    // "(NA)" marks values that could not be read, so the capacity and first-extent
                    // facts are always present for VMFS datastores.
                    String capacityMB = "(NA)";
                    if (vol != null)
                    {
                        capacityMB = computeCapacityMb(vol.getCapacity());
                    }
                    this.factBase.addFact(dsid, "dscapacitymb", capacityMB);
                    // Set the first device extent value
                    String extentStr = "(NA)";
                    if (vol != null)
                    {
                        HostScsiDiskPartition[] parts = vol.getExtent();
                        // This assumes that a non-null VMFS volume has a non-empty extent array.
                        // Only the first two extents are recorded.
                        extentStr = parts[0].getDiskName();
                        if (parts.length > 1)
                        {
                            this.factBase.addFact(dsid,  "dsotherextent", parts[1].getDiskName());
                        }
                    }
                    this.factBase.addFact(dsid, "dsfirstextent", extentStr);
                }
                else if (dsinfo instanceof LocalDatastoreInfo)
                {
                    LocalDatastoreInfo localInfo = (LocalDatastoreInfo) dsinfo;
                    this.factBase.addFact(dsid, "dslocalpath", localInfo.getPath());
                }
                else if (dsinfo instanceof NasDatastoreInfo)
                {
                    NasDatastoreInfo nasInfo = (NasDatastoreInfo) dsinfo;
                    // If the NAS volume is missing, all four facts are still written with "(NA)".
                    // Note that "dsname" is overwritten here by the NAS volume name.
                    HostNasVolume nasVolume = ((nasInfo != null) ? nasInfo.getNas() : null);
                    String remoteHost = "(NA)";
                    String remotePath = "(NA)";
                    String capacityMB = "(NA)";
                    String nasName = "(NA)";
                    if (nasVolume != null)
                    {
                        remoteHost = nasVolume.getRemoteHost();
                        remotePath = nasVolume.getRemotePath();
                        capacityMB = computeCapacityMb(nasVolume.getCapacity());
                        nasName = nasVolume.getName();
                    }
                    this.factBase.addFact(dsid, "dsremotehost", remoteHost);
                    this.factBase.addFact(dsid, "dsremotepath", remotePath);
                    this.factBase.addFact(dsid, "dscapacitymb", capacityMB);
                    this.factBase.addFact(dsid, "dsname", nasName);
                }
            }
            // Else if this Datastore has a "vm" property (an array of vmid->datastore mappings)...
            else if (dprops[j].getName().endsWith("vm"))
            {
                ArrayOfManagedObjectReference vmArray =
                        (ArrayOfManagedObjectReference) dprops[j].getVal();
                ManagedObjectReference[] vmids = vmArray.getManagedObjectReference();
                int vmidlen = 0;
                // A VM array with no references yields no "vmusesds" facts instead of failing.
                if (vmids != null)
                {
                    vmidlen = vmids.length;
                }
                for (int k = 0; k < vmidlen; ++k)
                {
                    String vmid = vmids[k].get_value();
                    this.factBase.addFact(vmid, "vmusesds", dsid);
                }
            }
            // Else if this Datastore has a "host" property (an array of DatastoreHostMount objects)...
            else if (dprops[j].getName().endsWith("host"))
            {
                // A malformed host-mount property is logged and skipped, so the remaining
                // properties of the datastore are still processed.
                try
                {
                    ArrayOfDatastoreHostMount h_array =
                            (ArrayOfDatastoreHostMount) dprops[j].getVal();
                    DatastoreHostMount[] h_array_arr = h_array.getDatastoreHostMount();
                    for (int k = 0; k < h_array_arr.length; ++k)
                    {
                        String hid = h_array_arr[k].getKey().get_value();
                        String path = h_array_arr[k].getMountInfo().getPath();

                        // The HostStorage node is keyed by "<hid>-<path>" and is shared with
                        // extractHost. Its identifying facts are created only once, whichever
                        // extractor runs first, while linking facts are added on every call.
                        if (this.factBase.lookup(hid + "-" + path, "objecttype") == null)
                        {
                            this.factBase.addFact(hid + "-" + path, "objecttype", "HostStorage");
                            this.factBase.addFact(hid + "-" + path, "host", hid);
                            this.factBase.addFact(hid + "-" + path, "path", path);
                        }
                        this.factBase.addFact(hid + "-" + path, "datastore", dsid);
                    }
                }
                catch (Exception e)
                {
                    Logger.error(e);
                }
            }
            else
            {
                // Unrecognised properties are logged but not stored.
                Logger.error(dsid + ": bad attribute: " + dprops[j].getName());
            }
        }
    }

    /**
     * Extracts given properties for a VirtualMachine instance to the FactBase.
     * @param ocont An ObjectContent object retrieved from VC using the PropertyCollector's
     *      retrieveProperties() method, supplying the VirtualMachine instance and requested
     *      properties.
     * Added attributes:
     *   - "<vmid>:objecttype" = "VM"
     *   - "<vmid>:runtime.powerstate" = Powerstate (e.g. poweredOn)
     *   - "<vmid>:name"
     *   - "<vmid>:host" -- The (non-virtual) Host instance on which this VirtualMachine is running
     */
    public void extractVm( ObjectContent ocont )
    {
        // Name and host are only processed if the VM is turned on
        String vmid = ocont.getObj().get_value();
        this.factBase.addFact(vmid, "objecttype", "VM");
        // A null property set still leaves the VM recorded with only its objecttype.
        if (ocont.getPropSet() != null)
        {
            // First query "runtime.powerstate" to decide if we should process this VM further
            boolean queryNextAttr = false;
            // Power state is read in a separate first pass because the property order in the set
            // is not relied on.
            for (int j = 0; j < ocont.getPropSet().length; ++j)
            {
                DynamicProperty dprop = ocont.getPropSet()[j];
                if (dprop.getName().equals("runtime.powerState"))
                {
                    VirtualMachinePowerState powerState = (VirtualMachinePowerState) dprop.getVal();
                    String powerStateStr = powerState.toString();
                    this.factBase.addFact(vmid, "runtime.powerstate", powerStateStr);
                    // Only powered-on VMs get "name" and "host" facts. VMs in any other state keep
                    // just their objecttype and power state.
                    queryNextAttr = powerStateStr.equalsIgnoreCase("poweredOn");
                }
            }
            // If we should query further the VM, then do so next...
            if (queryNextAttr)
            {
                for (int k = 0; k < ocont.getPropSet().length; ++k)
                {
                    DynamicProperty dprop = ocont.getPropSet()[k];
                    if (dprop.getName().equals("name"))
                    {
                        this.factBase.addFact(vmid, dprop.getName(), dprop.getVal().toString());
                    }
                    else if (dprop.getName().equals("runtime.host"))
                    {
                        ManagedObjectReference hostRef = (ManagedObjectReference)dprop.getVal();
                        // The value stored is the host's managed object id, which is the same key
                        // extractHost uses as hid.
                        this.factBase.addFact(vmid, "host", hostRef.get_value());
                    }
                }
            }
        }
    }

    /**
     * Extracts given properties for a Host instance to the FactBase.
     * @param ocont An ObjectContent object retrieved from VC using the PropertyCollector's
     *      retrieveProperties() method, supplying the Host instance and requested
     *      properties.
     * Added attributes:
     *   - "<hid>:objecttype" = "Host"
     *   - "<hid>:summary.config.name"
     *   - "<hid>:connectionstate"
     *   - "<hid>-<path>:can" = <extent disk name>
     *   - "<targetid>:objecttype" = "ScsiTargetApparent"
     *   - "<targetid>:scsitype" = "iscsi"|"blockscsi"|"parallelscsi"|"fcscsi"
     *   - "<targetid>:iscsiname" = iSCSI name
     *   - "<targetid>:lun-<#>" = <lvid>
     *   - "<lvid>:objecttype" = "LV"
     *   - "<lvid>:name" = <lvname> (display name of LUN)
     *   - "<lvid>:capacitymb" = <lvcapacity> (integer value in megabytes)
     */
    public void extractHost( ObjectContent ocont )
    {
        String hid = ocont.getObj().get_value();
        // Process Host
        this.factBase.addFact(hid, "objecttype", "Host");

        if (ocont.getPropSet() != null)
        {
            for (int j = 0; j < ocont.getPropSet().length; ++j)
            {
                DynamicProperty dprop = ocont.getPropSet()[j];
                // If host name...
                if(dprop.getName().equals("summary.config.name"))
                {
                    // The full property path is kept as the attribute name here, unlike
                    // "connectionstate".
                    this.factBase.addFact(hid, dprop.getName(), dprop.getVal().toString());
                }

                // Else if host connection state...
                else if (dprop.getName().equals("runtime.connectionState"))
                {
                    this.factBase.addFact(hid, "connectionstate", dprop.getVal().toString());
                }

                // Else, if the host storage device info...
                else if (dprop.getName().equals("config.storageDevice"))
                {
                    // Extract storage device topology graph for Host
                    HostStorageDeviceInfo storageDevice = (HostStorageDeviceInfo) dprop.getVal();
                    // Sanity checks
                    if(storageDevice == null)
                    {
                        Logger.error("Host has null HostStorageDeviceInfo.");
                    }
                    else
                    {
                        // Process Scsi Topology
                        processHostScsiTopology(storageDevice.getScsiTopology(), hid);

                        // Process StorageDevice.ScsiLuns to extract LV capacities
                        processStorageDeviceInfo(storageDevice, hid);
                    }
                }
                // Record all "mountinfo" facts (hostid+path pairs) for all
                // extent-backed VMFS filesystems.
                else if (dprop.getName().equals("config.fileSystemVolume.mountInfo"))
                {
                    ArrayOfHostFileSystemMountInfo aohfsmi;
                    try
                    {
                        // Extract the FS mountpoint for each StorageDevice entry
                        aohfsmi = (ArrayOfHostFileSystemMountInfo) dprop.getVal();
                        HostFileSystemMountInfo[] hfsmi = aohfsmi.getHostFileSystemMountInfo();
                        for (int i = 0; i < hfsmi.length; ++i)
                        {
                            HostFileSystemMountInfo fsmi = hfsmi[i];
                            // Skip entries that don't contain all of the data we require...
                            if ((fsmi == null) || (fsmi.getVolume() == null) ||
                                    !(fsmi.getVolume() instanceof HostVmfsVolume) ||
                                    (((HostVmfsVolume) fsmi.getVolume()).getExtent() == null) ||
                                    (((HostVmfsVolume) fsmi.getVolume()).getExtent().length == 0))
                            {
                                continue;
                            }
                            // Get LV (extent canonical name) for this HostMountInfo
                            String lvName = ((HostVmfsVolume) fsmi.getVolume()).getExtent()[0].getDiskName();
                            if ((lvName == null) || (lvName.length() == 0) ||
                                    (fsmi.getMountInfo() == null) ||
                                    (fsmi.getMountInfo().getPath() == null))
                            {
                                continue;
                            }
                            // Get filesystem path for this HostMountInfo
                            String fs_path = fsmi.getMountInfo().getPath();
                            if (this.factBase.lookup(hid + "-" + fs_path, "objecttype") == null)
                            {
                                this.factBase.addFact(hid + "-" + fs_path, "objecttype", "HostStorage");
                                this.factBase.addFact(hid + "-" + fs_path, "host", hid);
                                this.factBase.addFact(hid + "-" + fs_path, "path", fs_path);
                            }
                            // "can" holds the bare disk name, while LV "canonicalname" holds
                            // "<hid>-<name>". Joining the two requires adding the host id.
                            this.factBase.addFact(hid + "-" + fs_path, "can", lvName);
                        }
                    }
                    catch (Exception e)
                    {
                        Logger.error(e);
                    }
                }
            }
        }
    }


    private void processHostScsiTopology( HostScsiTopology hScsiTopology, String hid )
    {
        // Null topology or a null adapter list ends processing for this host. LV capacities are
        // still handled separately by processStorageDeviceInfo.
        if (hScsiTopology == null)
        {
            Logger.error(hid + " - no HostScsiTopology.");
            return;
        }
        // Find adapters
        int anon_tgt_id = 0;
        HostScsiTopologyInterface[] hScsiTopologyInterfaceArr = hScsiTopology.getAdapter();
        if (hScsiTopologyInterfaceArr == null)
        {
            Logger.error("No interfaces for host " + hid);
            return;
        }
        for (int i = 0; i < hScsiTopologyInterfaceArr.length; ++i)
        {
            // Find Interface targets
            HostScsiTopologyTarget[] targetArr = hScsiTopologyInterfaceArr[i].getTarget();
            if (targetArr == null)
            {
                continue;
            }
            for (int j = 0; j < targetArr.length; ++j)
            {
                String targetName = null;
                HostScsiTopologyTarget targetOuter = targetArr[j];
                if (targetOuter == null)
                {
                    Logger.error("No targets!");
                    continue;
                }
                String targetUUID = targetOuter.getKey();
                if ((targetUUID == null) || targetUUID.equals(""))
                {
                    // Targets with no key get sequential placeholder ids that are unique only
                    // within this host, because the counter restarts on every call.
                    targetUUID = "UNKNOWN_" + String.valueOf(anon_tgt_id);
                    ++anon_tgt_id;
                }
                else if (targetUUID.startsWith("key-vim.host.ScsiTopology.Target-"))
                {
                    // The fixed API prefix is removed so that only the distinguishing part of the
                    // key follows the host id.
                    targetUUID = targetUUID.substring("key-vim.host.ScsiTopology.Target-".length());
                }
                // Target ids are qualified with the host id, so the same target seen from two
                // hosts produces two separate target facts.
                String targetId = hid + "-" + targetUUID;
                this.factBase.addFact(targetId, "objecttype", "ScsiTargetApparent");
                HostTargetTransport hTargetTransport = targetOuter.getTransport();
                if (hTargetTransport == null)
                {
                    Logger.error("NULL transport type");
                    this.factBase.addFact(targetId, "scsitype", "blockscsi");
                    targetName = targetUUID;
                }
                else
                {
                    if (hTargetTransport instanceof HostInternetScsiTargetTransport)
                    {
                        HostInternetScsiTargetTransport th = (HostInternetScsiTargetTransport) hTargetTransport;
                        this.factBase.addFact(targetId, "scsitype", "iscsi");
                        this.factBase.addFact(targetId, "iscsiname", th.getIScsiName());
                        targetName = th.getIScsiName();
                        String[] taddrsArr = th.getAddress();
                        if (taddrsArr != null)
                        {
                            for (int k = 0; k < taddrsArr.length; ++k)
                            {
                                this.factBase.addFact(targetId, "tcpaddress", taddrsArr[k]);
                            }
                        }
                        else
                        {
                            Logger.error("No HostInternetScsiTargetTransport addresses");
                        }
                    }
                    else if (hTargetTransport instanceof HostParallelScsiTargetTransport)
                    {
                        this.factBase.addFact(targetId, "scsitype", "parallelscsi");
                        // Build the target name from the host id and the last
                        // dash-separated part of the target key
                        targetName = targetOuter.getKey();
                        if (targetName != null && targetName.contains("-"))
                        {
                            String truncatedTargetName = targetName.substring(targetName.lastIndexOf("-") + 1);
                            targetName = hid + "-" + truncatedTargetName;
                        }
                    }
                    else if (hTargetTransport instanceof HostFibreChannelTargetTransport)
                    {
                        HostFibreChannelTargetTransport th = (HostFibreChannelTargetTransport) hTargetTransport;
                        this.factBase.addFact(targetId, "scsitype", "fcscsi");
                        // String.valueOf is applied to the numeric world wide name, so the decimal
                        // form becomes the name.
                        targetName = String.valueOf(th.getNodeWorldWideName());
                    }
                    else if (hTargetTransport instanceof HostBlockAdapterTargetTransport)
                    {
                        this.factBase.addFact(targetId, "scsitype", "blockscsi");
                        targetName = targetUUID;
                    }
                    else
                    {
                        // For unknown transports no "scsitype" fact is added and targetName stays
                        // null. Any generated LUN fallback id then starts with "null".
                        Logger.error("Unknown transport type: " + hTargetTransport.getClass().getName());
                    }
                }
                // Process Luns associated with this target
                HostScsiTopologyLun[] lunArr = targetOuter.getLun();
                if (lunArr == null)
                {
                    // A missing LUN list is treated as empty, so the target fact is still recorded
                    // with no "lun-" facts.
                    lunArr = new HostScsiTopologyLun[] {};
                }
                for (int l = 0; l < lunArr.length; ++l)
                {
                    HostScsiTopologyLun lunOuter = lunArr[l];
                    if (lunOuter == null)
                    {
                        Logger.error("NULL lun");
                        continue;
                    }
                    String lunUUID = lunOuter.getKey();
                    if (lunUUID == null)
                    {
                        Logger.error("UUID for LUN " + l + " on target " + targetName + " is NULL.");
                        // The fallback id is built from the target name and LUN index. It can
                        // collide across hosts because targetName is not always qualified with the
                        // host id.
                        lunUUID = targetName + "_UNK_" + l;
                        Logger.error("Generated UUID is " + lunUUID);
                    }
                    else if (lunUUID.startsWith("key-vim.host.ScsiTopology.Lun-"))
                    {
                        lunUUID = lunUUID.substring("key-vim.host.ScsiTopology.Lun-".length());
                    }
                    int lunNumber = lunOuter.getLun();
                    // A LUN number that repeats on one target adds a second value under the same
                    // "lun-<n>" attribute.
                    this.factBase.addFact(targetId, "lun-" + lunNumber, lunUUID);
                }
            }
        }
    }


    private void processStorageDeviceInfo( HostStorageDeviceInfo storageDevice, String hid )
    {
        ScsiLun[] scsiLunArr = storageDevice.getScsiLun();
        if (scsiLunArr == null)
        {
            // Without a ScsiLun array no LV facts are produced for this host.
            Logger.error("No Luns");
            return;
        }
        for (int i = 0; i < scsiLunArr.length; ++i)
        {
            ScsiLun scsiLun = scsiLunArr[i];
            String lunId;
            // The LUN UUID becomes the LV fact key. LVs seen from several hosts with the same UUID
            // therefore share one fact entry.
            lunId = scsiLun.getUuid();
            if (lunId == null)
            {
                Logger.error("UUID for LUN " + i + " on target " + storageDevice.toString() + " is NULL");
                // This fallback key uses the index within this host's ScsiLun array. It is not
                // stable across hosts or across calls.
                lunId = storageDevice.toString() + "_UNK_" + i;
                Logger.error("New lunId = " + lunId);
            }
            String sdUUID = scsiLun.getKey();
            // Strip the "key-vim.host.ScsiDisk-" prefix from the key
            if ((sdUUID.length() >= "key-vim.host.ScsiDisk-".length() + 1) &&
                    (sdUUID.substring(0, "key-vim.host.ScsiDisk-".length()).equals("key-vim.host.ScsiDisk-")))
            {
                sdUUID = sdUUID.substring("key-vim.host.ScsiDisk-".length());
            }
            this.factBase.addFact(lunId, "objecttype", "LV");
            this.factBase.addFact(lunId, "name", sdUUID);
            if (scsiLun.getCanonicalName() != null)
            {
                // Annotate the HID of this C-Name
                String cname = hid + "-" + scsiLun.getCanonicalName();
                this.factBase.addFact(lunId, "canonicalname", cname);
            }
            // Set LV capacity
            if (scsiLun instanceof HostScsiDisk)
            {
                HostScsiDisk hScsiDisk = (HostScsiDisk) scsiLun;
                // Capacity is blocks times block size in bytes, divided by 1024 twice to get
                // megabytes. For example, 2097152 blocks of 512 bytes is 1073741824 bytes, which
                // gives 1024.0 MB. The product is computed in integer arithmetic before the first
                // division.
                double capacityMb = (hScsiDisk.getCapacity().getBlock() * hScsiDisk.getCapacity().getBlockSize()) / 1024.0;
                capacityMb = (capacityMb / 1024.0);
                // Adding 0.5 and then truncating rounds to the nearest whole megabyte, so 1023.6
                // is recorded as "1024". Values above Integer.MAX_VALUE megabytes clamp at that
                // maximum when cast to int.
                this.factBase.addFact(lunId, "capacitymb", String.valueOf((int) (capacityMb + 0.5)));
            }
        }
    }

    private static String computeCapacityMb( long capacityBytes )
    {
        // Integer division truncates rather than rounds. For example, 1610612736 bytes gives
        // "1536", and any capacity under 1048576 bytes gives "0".
        return String.valueOf(capacityBytes / 1024 / 1024);
    }

}
