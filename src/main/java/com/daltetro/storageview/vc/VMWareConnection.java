/*
 * Wraps one logged-in vSphere web-services session and reads inventory and performance data
 * through the server's property collector. The constructor opens the session, logs in and records
 * whether the endpoint is a VirtualCenter. That flag later shapes the inventory traversal. Each
 * query method builds a PropertyFilterSpec and sends it with retrieveProperties; the traversals
 * start from the root folder, from given compute resources, or from given hosts. All calls share
 * the service stub and the ServiceContent, which logout sets to null. Most query methods log
 * faults and return null, -1 or an empty array instead of throwing.
 */
package com.daltetro.storageview.vc;

import com.daltetro.storageview.Logger;
import com.vmware.vim25.ArrayOfPerfInterval;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfInterval;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimServiceLocator;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.rpc.ServiceException;

public class VMWareConnection {

    /**
     * Stub for every remote call; it carries the session cookie because the locator keeps the
     * session.
     */
    private VimPortType service;
    private ServiceContent serviceContent;
    /**
     * The value -1 means "not yet known": getStatisticsLevel asks the server again while the field
     * still holds -1.
     */
    private int statisticsLevel = -1;
    /**
     * Set once in the constructor and never refreshed.
     */
    private boolean isVC;    

    public VMWareConnection(String url, String userName, String password) throws MalformedURLException, ServiceException, RuntimeFault, RemoteException {
        VimServiceLocator locator = new VimServiceLocator();
        // Keeping the session makes the cookie set by login go out on later calls; without it the
        // calls after login would not be authenticated.
        locator.setMaintainSession(true);

        service = locator.getVimPort(new URL(url));

        // The service instance is addressed by the fixed reference whose type and value are both
        // "ServiceInstance"; retrieveServiceContent gives the session manager, property collector,
        // root folder and performance manager used by every later call.
        ManagedObjectReference serviceInstanceReference = new ManagedObjectReference();
        serviceInstanceReference.setType("ServiceInstance");
        serviceInstanceReference.set_value("ServiceInstance");
        serviceContent = service.retrieveServiceContent(serviceInstanceReference);
        // A null locale leaves the language choice to the server.
        service.login(serviceContent.getSessionManager(), userName, password, null);
        // Any API type other than "VirtualCenter" is handled as a single host, which drops the
        // datacenter-to-vmFolder step from the root traversal.
        isVC = serviceContent.getAbout().getApiType().equals("VirtualCenter");
    }

    /**
     * After this returns, the stored service and content are null. The getters then return null,
     * and the query methods, which dereference them, fail.
     */
    public void logout() throws RuntimeFault, RemoteException {
        service.logout(serviceContent.getSessionManager());
        service = null;
        serviceContent = null;
    }

    public boolean isVC() {
        return isVC;
    }

    /**
     * Lazily loads and caches the level. A fault is logged and -1 is returned, and so is a -1 from
     * retrieveStatisticsLevel itself. Because the cache is still -1 in both cases, the next call
     * tries again.
     */
    public int getStatisticsLevel() {
        if (statisticsLevel == -1) {
            try {
                statisticsLevel = retrieveStatisticsLevel();
            } catch (InvalidProperty invalidProperty) {
                Logger.error(invalidProperty);
            } catch (RuntimeFault runtimeFault) {
                Logger.error(runtimeFault);
            } catch (RemoteException remoteException) {
                Logger.error(remoteException);
            }
        }

        return statisticsLevel;
    }

    /**
     * Reads PerformanceManager.historicalInterval and returns the level of the first interval. For
     * example, if the intervals have levels [1, 2, 3], the result is 1. When there are no
     * intervals, or the first has a null level, it returns 2.
     */
    private int retrieveStatisticsLevel() throws InvalidProperty, RuntimeFault, RemoteException {
        int level;
        PropertySpec propSpec = new PropertySpec();
        propSpec.setType("PerformanceManager");
        propSpec.setAll(false);
        String []props = { "historicalInterval" };
        propSpec.setPathSet(props);

        ObjectSpec objSpec = new ObjectSpec();
        objSpec.setObj(serviceContent.getPerfManager());

        PropertyFilterSpec propFilterSpec = new PropertyFilterSpec();
        propFilterSpec.setPropSet(new PropertySpec[] { propSpec });
        propFilterSpec.setObjectSet(new ObjectSpec[] { objSpec });

        ObjectContent[] objContent = service.retrieveProperties(serviceContent.getPropertyCollector(),
                                        new PropertyFilterSpec[] { propFilterSpec });

        // Takes only the first object and first property, because the filter names exactly one
        // object and one path; a server with no historical interval sends no property.
        DynamicProperty propSet[] = objContent[0].getPropSet();
        // The array value comes back wrapped in ArrayOfPerfInterval, so it is cast and unwrapped
        // here.
        PerfInterval[] perfInterval = propSet == null || propSet.length == 0 ? null
                : ((ArrayOfPerfInterval)propSet[0].getVal()).getPerfInterval();

        // The value stays -1 only when the block below throws; the fallback branch always sets 2.
        level = -1;
        try {
            if (perfInterval != null && perfInterval.length >= 1 && perfInterval[0].getLevel() != null) {
                level = perfInterval[0].getLevel().intValue();
            } else {
                level = 2;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return level;
    }

    /**
     * Fetches properties of a single object. If objmor is null, it returns null without contacting
     * the server. If collector is null, it uses the session's property collector. A null or empty
     * properties array turns on "all", so every property comes back. For example, {"name"} sets
     * all to false and the path to name.
     */
    public ObjectContent[] getObjectProperties(
          ManagedObjectReference collector,
          ManagedObjectReference objmor,
          String[] properties)
          throws Exception
    {
        if( objmor == null )
        {
          return null;
        }
        ManagedObjectReference propertyCollectorRef = collector;
        if( collector == null )
          propertyCollectorRef = serviceContent.getPropertyCollector();

        PropertyFilterSpec spec = new PropertyFilterSpec();
        spec.setPropSet(new PropertySpec[] { new PropertySpec() } );
        spec.getPropSet( 0 ).setAll(
                    new Boolean((properties == null || properties.length == 0) ) );
        spec.getPropSet( 0 ).setType( objmor.getType() );
        spec.getPropSet( 0 ).setPathSet( properties );
        spec.setObjectSet( new ObjectSpec[] { new ObjectSpec() } );
        spec.getObjectSet( 0 ).setObj( objmor );
        // With skip set to false, the object itself is reported and not only used as a traversal
        // start.
        spec.getObjectSet( 0 ).setSkip( Boolean.FALSE );
        return service.retrieveProperties(
                    propertyCollectorRef, new PropertyFilterSpec[] { spec } );
    }

    /**
     * Returns one property value, reading only the first ObjectContent and its first property. The
     * result is null when morObj is null or the server sends no property. Values of an ArrayOf
     * wrapper type are unwrapped by reflection. For example,
     * com.vmware.vim25.ArrayOfPerfCounterInfo gives "PerfCounterInfo", and getPerfCounterInfo is
     * called if it exists. Otherwise get_perfcounterinfo is called.
     */
    public Object getDynamicProperty(ManagedObjectReference morObj, String propertyName)
            throws Exception {
        String[] properties = new String[1];
        properties[0] = propertyName;

        ObjectContent[] objContent = getObjectProperties(null, morObj, properties);

        Object propertyValue = null;
        if (objContent != null) {
            DynamicProperty[] dynamicProperties = objContent[0].getPropSet();
            if (dynamicProperties != null) {
                propertyValue = dynamicProperties[0].getVal();
                String objectTypeName = propertyValue.getClass().getName();

                // ArrayOfXxx wrappers are unwrapped through their getXxx / get_xxx accessor
                if (objectTypeName.indexOf("ArrayOf") != -1) {
                    // The name is cut after the first "ArrayOf" in the fully qualified class name,
                    // so the package prefix is dropped.
                    int typeNamePos = objectTypeName.indexOf("ArrayOf") + "ArrayOf".length();
                    String methodName = objectTypeName.substring(typeNamePos, objectTypeName.length());
                    if (methodExists(propertyValue, "get" + methodName, null)) {
                        methodName = "get" + methodName;
                    } else {
                        methodName = "get_" + methodName.toLowerCase();
                    }

                    // Unlike methodExists, which uses getMethod, this lookup uses
                    // getDeclaredMethod and so needs the accessor to be declared on the wrapper
                    // class itself. A missing accessor throws out of this method.
                    Method method = propertyValue.getClass().getDeclaredMethod(methodName, (Class[]) null);
                    propertyValue = method.invoke(propertyValue, (Object[]) null);
                }
            }
        }

        return propertyValue;
    }

    /**
     * Returns true when a public method with this name and these parameter types exists, inherited
     * ones included. A null paramTypes means no parameters. Any exception from the lookup, such as
     * a missing method, gives false.
     */
    boolean methodExists(Object obj, String methodName, Class[] paramTypes) {
        boolean exist = false;

        try {
            if (obj.getClass().getMethod(methodName, paramTypes) != null) {
                exist = true;
            }
        }
        catch (Exception e) {
            exist = false;
        }

        return exist;
    }

    public VimPortType getService() {
        return service;
    }

    /**
     * Replacing the stub or the content here leaves isVC and the cached statistics level as they
     * were.
     */
    public void setService(VimPortType service) {
        this.service = service;
    }

    public ServiceContent getServiceContent() {
        return serviceContent;
    }

    public void setServiceContent(ServiceContent serviceContent) {
        this.serviceContent = serviceContent;
    }

    public ManagedObjectReference getPerfManager() {
        return serviceContent.getPerfManager();
    }

    /**
     * Returns an empty array when a fault is logged. When the property is absent,
     * getDynamicProperty gives null and the cast passes that null through. The cast relies on the
     * ArrayOfPerfCounterInfo wrapper having been unwrapped.
     */
    public PerfCounterInfo[] getPerfCounters() {
        PerfCounterInfo []perfCounters = new PerfCounterInfo[0];
        try {
            perfCounters = (PerfCounterInfo [])getDynamicProperty(serviceContent.getPerfManager(), "perfCounter");
        } catch (Exception e) {
            Logger.error(e);
        }
        return perfCounters;
    }

    /**
     * Returns null when a fault was caught and an empty array when the server sent no content, so
     * callers can tell the two cases apart.
     */
    public ObjectContent[] getRootContents() {
        ObjectContent[] contents = null;

        try {
            contents = service.retrieveProperties(serviceContent.getPropertyCollector(),
                                                  new PropertyFilterSpec[]{getRootPropertyFilter()});
            if (contents == null) {
                contents = new ObjectContent[0];
            }
        } catch (InvalidProperty invalidProperty) {
            Logger.error(invalidProperty);
        } catch (RuntimeFault runtimeFault) {
            Logger.error(runtimeFault);
        } catch (RemoteException remoteException) {
            Logger.error(remoteException);
        }

        return contents;
    }

    /**
     * The traversal starts at the root folder and, through visitFolders, walks every Folder's
     * childEntity. From each Datacenter it follows hostFolder and datastore, and vmFolder as well
     * on a VirtualCenter; from each ComputeResource it follows host. Folder, Datacenter,
     * ComputeResource and HostSystem are reported with references only. Datastores come with five
     * properties.
     */
    private PropertyFilterSpec getRootPropertyFilter() {
        PropertyFilterSpec spec = new PropertyFilterSpec();

        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(serviceContent.getRootFolder());
        oSpec.setSkip(false);

        // datacenter -> vm folder
        TraversalSpec tSDC2VMF = createTraversalSpec("Datacenter", "vmFolder", Boolean.FALSE, new SelectionSpec[]{createSelectionSpec("visitFolders")});
        tSDC2VMF.setName("dcToVmf");

        // datacenter -> host folder
        TraversalSpec tSDC2HOSTF = createTraversalSpec("Datacenter", "hostFolder", Boolean.FALSE, new SelectionSpec[]{createSelectionSpec("visitFolders")});
        tSDC2HOSTF.setName("dcToHostf");

        // These entries are references by name. The server resolves them against the
        // TraversalSpecs set on the ObjectSpec below, so each name listed here must also be set
        // there.
        SelectionSpec selectSpecs[] = null;

        if (isVC) {
            selectSpecs = new SelectionSpec[]{
                    createSelectionSpec("visitFolders"),
                    createSelectionSpec("dcToVmf"),
                    createSelectionSpec("dcToHostf"),
                    createSelectionSpec("compresToHost"),
                    createSelectionSpec("dc2datastore")};
        }
        else {
            // dcToVmf is left out here, which matches its absence from the non-VirtualCenter
            // ObjectSpec select set.
            selectSpecs = new SelectionSpec[]{
                    createSelectionSpec("visitFolders"),
                    createSelectionSpec("dcToHostf"),
                    createSelectionSpec("compresToHost"),
                    createSelectionSpec("dc2datastore")};
        }

        // folder -> children
        TraversalSpec tSfolder = createTraversalSpec("Folder", "childEntity", Boolean.FALSE, selectSpecs);
        tSfolder.setName("visitFolders");

        // The empty select set ends the walk at the hosts.
        TraversalSpec tResToHost = createTraversalSpec("ComputeResource", "host", false, new SelectionSpec[]{});
        tResToHost.setName("compresToHost");

        // datacenter -> datastore
        TraversalSpec tSDC2DS = createTraversalSpec("Datacenter", "datastore", false, new SelectionSpec[]{});
        tSDC2DS.setName("dc2datastore");

        List<ObjectSpec> oSpecs = new ArrayList<ObjectSpec>();

        if (isVC) {
            oSpec.setSelectSet(new SelectionSpec[]{
                                        tSfolder,
                                        tSDC2VMF,
                                        tSDC2HOSTF,
                                        tResToHost,
                                        tSDC2DS});
        } else {
            oSpec.setSelectSet(new SelectionSpec[]{
                                    tSfolder,
                                    tSDC2HOSTF,
                                    tResToHost,
                                    tSDC2DS});
        }

        oSpecs.add(oSpec);
        spec.setObjectSet(oSpecs.toArray(new ObjectSpec[0]));
        List<PropertySpec> pSpecs = new ArrayList<PropertySpec>();

        // folder prop spec
        PropertySpec pSpecFolder = new PropertySpec();
        pSpecFolder.setAll(false);
        pSpecFolder.setType("Folder");
        // With all set to false and no paths, each object's reference is returned with no
        // properties.
        pSpecFolder.setPathSet(new String[0]);
        pSpecs.add(pSpecFolder);

        PropertySpec pSpecDC = new PropertySpec();
        pSpecDC.setAll(false);
        pSpecDC.setType("Datacenter");
        pSpecDC.setPathSet(new String[0]);
        pSpecs.add(pSpecDC);

        PropertySpec pSpecCompures = new PropertySpec();
        pSpecCompures.setAll(false);
        pSpecCompures.setType("ComputeResource");
        pSpecCompures.setPathSet(new String[0]);
        pSpecs.add(pSpecCompures);

        PropertySpec pSpecHost = new PropertySpec();
        pSpecHost.setAll(false);
        pSpecHost.setType("HostSystem");
        pSpecHost.setPathSet(new String[0]);
        pSpecs.add(pSpecHost);

        PropertySpec pSpecDS = new PropertySpec();
        pSpecDS.setAll(false);
        pSpecDS.setType("Datastore");
        // Datastore properties come back as separate DynamicProperty entries under these path
        // names.
        pSpecDS.setPathSet(new String[]{"summary.name", "summary.type", "vm", "host", "info"});
        pSpecs.add(pSpecDS);

        spec.setPropSet(pSpecs.toArray(new PropertySpec[0]));
        return spec;
    }

    /**
     * Follows the same convention as getRootContents: null after a logged fault, and an empty
     * array when the server sends nothing.
     */
    public ObjectContent[] getComputerResources(ManagedObjectReference [] resources) {
        ObjectContent[] contents = null;

        try {
            contents = service.retrieveProperties (
                                serviceContent.getPropertyCollector(),
                                new PropertyFilterSpec[]{
                                    getComputerResourcesFilter(resources)});

            if (contents == null) {
                contents = new ObjectContent[0];
            }
        } catch (InvalidProperty invalidProperty) {
            Logger.error(invalidProperty);
        } catch (RuntimeFault runtimeFault) {
            Logger.error(runtimeFault);
        } catch (RemoteException remoteException) {
            Logger.error(remoteException);
        }

        return contents;
    }

    /**
     * Builds one ObjectSpec per resource. An empty array gives an empty object set; a null array
     * throws.
     */
    private PropertyFilterSpec getComputerResourcesFilter(ManagedObjectReference [] resources) throws RemoteException {
        PropertyFilterSpec spec = new PropertyFilterSpec();

        ObjectSpec [] oSpec = new ObjectSpec[resources.length];

        for( int i = 0; i < resources.length; i++ ) {
            ManagedObjectReference resource = resources[ i ];
            oSpec[ i ] = new ObjectSpec();
            oSpec[ i ].setObj(resource);
            oSpec[ i ].setSkip(false);
            // Specs are rebuilt per object so that each ObjectSpec owns its own select set. rp2rp
            // refers to itself, so nested resource pools are followed to any depth, and every
            // pool reached goes on to its VMs through rp2vm.
            SelectionSpec tSCOMRES2POOL = createTraversalSpec("ComputeResource", "resourcePool", false, new SelectionSpec[] { createSelectionSpec("rp2rp"), createSelectionSpec("rp2vm") });
            SelectionSpec tSCOMRES2HOST = createTraversalSpec("ComputeResource", "host", false, new SelectionSpec[] { } );
            // rp2rp refers to itself, so nested resource pools are followed to any depth.
            SelectionSpec tSRP2RP = createTraversalSpec("ResourcePool", "resourcePool", false, new SelectionSpec[] { createSelectionSpec("rp2rp"), createSelectionSpec("rp2vm") });
            SelectionSpec tSRP2VM = createTraversalSpec("ResourcePool", "vm", false, new SelectionSpec[] { } );

            tSCOMRES2POOL.setName("comres2rp");
            tSCOMRES2HOST.setName("comres2host");
            tSRP2RP.setName("rp2rp");
            tSRP2VM.setName("rp2vm");

            // All four specs must sit in the same select set so that the rp2rp and rp2vm name
            // references can resolve.
            oSpec[ i ].setSelectSet(new SelectionSpec[] { tSCOMRES2POOL, tSCOMRES2HOST, tSRP2RP, tSRP2VM });
        }
        spec.setObjectSet(oSpec);

        PropertySpec pSpecVM = new PropertySpec();
        pSpecVM.setAll(false);
        pSpecVM.setType("VirtualMachine");
        // Only VirtualMachine objects have a PropertySpec, so the result lists virtual machines
        // with name, power state and host reference. The traversed compute resources, pools and
        // hosts are not listed.
        pSpecVM.setPathSet(new String[]{"name", "runtime.powerState", "runtime.host"});

        spec.setPropSet(new PropertySpec[]{pSpecVM});
        return spec;
    }
    

    /**
     * Follows the same convention: null after a logged fault, and an empty array for no content.
     */
    public ObjectContent[] getHosts(ManagedObjectReference [] hosts) {
        ObjectContent[] contents = null;
        try {
            contents = service.retrieveProperties(
                            serviceContent.getPropertyCollector(),
                            new PropertyFilterSpec[]{
                                getHostsFilter(hosts)});

            if (contents == null) {
                contents = new ObjectContent[0];
            }
        } catch (InvalidProperty invalidProperty) {
            Logger.error(invalidProperty);
        } catch (RuntimeFault runtimeFault) {
            Logger.error(runtimeFault);
        } catch (RemoteException remoteException) {
            Logger.error(remoteException);
        }
        return contents;
    }

    /**
     * For each host it steps to its vm, network and datastore properties. Only HostSystem and
     * VirtualMachine have PropertySpecs, so the result holds the hosts and their virtual machines.
     */
    private PropertyFilterSpec getHostsFilter(ManagedObjectReference[] hosts) {
        PropertyFilterSpec spec = new PropertyFilterSpec();

        ObjectSpec[] oSpec = new ObjectSpec[hosts.length];

        for (int i = 0; i < hosts.length; i++) {
            ManagedObjectReference host = hosts[i];
            oSpec[i] = new ObjectSpec();
            oSpec[i].setObj(host);
            oSpec[i].setSkip(false);
            SelectionSpec tSHOST2VM = createTraversalSpec("HostSystem", "vm", false, new SelectionSpec[]{});
            SelectionSpec tSHOST2NETWORK = createTraversalSpec("HostSystem", "network", false, new SelectionSpec[]{});
            SelectionSpec tSHOST2DATASTORE = createTraversalSpec("HostSystem", "datastore", false, new SelectionSpec[]{});

            tSHOST2VM.setName("host2vm");
            tSHOST2NETWORK.setName("host2network");
            tSHOST2DATASTORE.setName("host2datastore");

            oSpec[i].setSelectSet(new SelectionSpec[]{tSHOST2VM, tSHOST2NETWORK, tSHOST2DATASTORE});
        }
        spec.setObjectSet(oSpec);

        PropertySpec pSpecHost = new PropertySpec();
        pSpecHost.setAll(false);
        pSpecHost.setType("HostSystem");
        // Besides name and connection state, these paths bring the host's storage devices and the
        // mount info of its file-system volumes.
        pSpecHost.setPathSet( new String[]{
                                    "summary.config.name",
                                    "runtime.connectionState",
                                    "config.storageDevice",
                                    "config.fileSystemVolume.mountInfo"});

        PropertySpec pSpecVM = new PropertySpec();
        pSpecVM.setAll(false);
        pSpecVM.setType("VirtualMachine");
        pSpecVM.setPathSet(
            new String[]{"name", "runtime.powerState", "runtime.host"});

        spec.setPropSet(new PropertySpec[]{pSpecHost, pSpecVM});
        
        return spec;
    }




    /**
     * Puts the given property and object specs into a new filter unchanged.
     */
    public static PropertyFilterSpec createPropertyFilterSpec(PropertySpec[] pSpec, ObjectSpec[] oSpec) {
        PropertyFilterSpec optsPropertyFilterSpec = new PropertyFilterSpec();
        optsPropertyFilterSpec.setPropSet(pSpec);
        optsPropertyFilterSpec.setObjectSet(oSpec);
        return optsPropertyFilterSpec;
    }

    /**
     * type is the object type the step applies to, and path is the reference property to follow
     * from it. skip set to false lets the objects it reaches be reported when a PropertySpec
     * matches their type.
     */
    public static TraversalSpec createTraversalSpec(String type, String path, Boolean skip, SelectionSpec[] selectSet) {
        TraversalSpec tSpec = new TraversalSpec();
        tSpec.setType(type);
        tSpec.setPath(path);
        tSpec.setSkip(skip);
        tSpec.setSelectSet(selectSet);
        return tSpec;
    }

    /**
     * Builds a spec that only names a TraversalSpec. The server resolves the name within the
     * select set being used, which lets a traversal refer to itself or to a sibling.
     */
    public static SelectionSpec createSelectionSpec(String name) {
        SelectionSpec genericSpec = new SelectionSpec();
        genericSpec.setName(name);
        return genericSpec;
    }



}
