/*
 * Connects to a VMware vCenter server, reads its inventory or performance data, and stores the
 * results in a FactBase. Each public entry method opens its own VMWareConnection and logs out in a
 * finally block. Discovery hands datacenters, hosts, VMs and datastores to an Extractor.
 * Collection hands host and VM references to a Collector, which fetches metrics. The private
 * helpers build PropertyCollector filters that walk the inventory tree from the root folder or
 * from one datacenter, and they return an empty array instead of null.
 */
package com.daltetro.storageview.vc;

import com.daltetro.storageview.Logger;
import com.daltetro.storageview.engine.Utils;
import com.daltetro.storageview.factbase.FactBase;
import com.daltetro.storageview.service.SVWinService;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.VirtualMachinePowerState;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The connection and fb fields are overwritten at the start of every public entry method, and the
 * private retrieve helpers read connection, so each helper call depends on the most recent entry
 * call on this instance.
 */
public class VcConnector {
	private VMWareConnection connection = null;
	private FactBase fb = null;

	/**
	 * Discovery follows the datacenter tree: for each datacenter it extracts hosts, then VMs, then
	 * datastores, after one extractVc call that records the server's API type and version.
	 */
	public void discoverFactBase(String vcHost, String vcLogin, String vcPassword, FactBase factBase)
			throws AuthException, Exception {
		fb = factBase;

		Logger.info("Connecting to " + vcHost + " as " + vcLogin + "...");
		// Only InvalidLogin is turned into AuthException; any other connection failure propagates
		// unchanged. The constructor sits outside the try/finally, so a failed login never reaches
		// logout.
		try {
			connection = new VMWareConnection(vcHost, vcLogin, vcPassword);
		} catch (InvalidLogin e) {
			throw new AuthException();
		}
		Logger.info("Connected!");
		try {
			AboutInfo ai = connection.getServiceContent().getAbout();
			Logger.info(ai.getApiType() + " " + ai.getApiVersion());
			Logger.info("Statistics Level for real time data is " + connection.getStatisticsLevel());

			Extractor ex = new Extractor(fb);
			ex.extractVc(ai.getApiType(), ai.getApiVersion());

			int dcCount = 0;
			int hostCount = 0;
			int vmCount = 0;

			ObjectContent[] dcs = getAllDatacenters();

			for (int i = 0; i < dcs.length; i++) {
				dcCount++;
				ManagedObjectReference dc = dcs[i].getObj();

				// The property list for hosts comes from Extractor, so which host properties are
				// fetched is decided there rather than in this class.
				ObjectContent[] hosts = getDatacenterHosts(dc, Extractor.getHostAttributes());
				for (int j = 0; j < hosts.length; j++) {
					hostCount++;
					ex.extractHost(hosts[j]);
				}

				ObjectContent[] vms = getDatacenterVms(dc, Extractor.getVmAttributes());
				for (int j = 0; j < vms.length; j++) {
					vmCount++;
					ex.extractVm(vms[j]);
				}

				// Datastores use the fixed property paths in getDatastores rather than a spec
				// supplied by Extractor.
				ObjectContent[] datastores = getDatastores(dc);
				for (int j = 0; j < datastores.length; j++) {
					ex.extractDatastore(datastores[j]);
				}
			}
		} finally {
			// Logout runs whether extraction finishes or throws; any exception still reaches the
			// caller after logout.
			connection.logout();
		}
	}

	/**
	 * Same login and version handling as discoverFactBase, but the walk starts from
	 * connection.getRootContents() and dispatches on each object's managed type string. Types
	 * other than the three tested here are ignored.
	 */
	public void discoverFactBaseEx(String vcHost, String vcLogin, String vcPassword, FactBase factBase)
			throws AuthException, Exception {
		fb = factBase;

		Logger.info("Connecting to " + vcHost + " as " + vcLogin + "...");
		long startTime = System.currentTimeMillis();
		try {
			connection = new VMWareConnection(vcHost, vcLogin, vcPassword);
		} catch (InvalidLogin e) {
			throw new AuthException();
		}
		Logger.info("Connected!");
		try {
			AboutInfo ai = connection.getServiceContent().getAbout();
			Logger.info(ai.getApiType() + " " + ai.getApiVersion());
			Logger.info("Statistics Level for real time data is " + connection.getStatisticsLevel());

			Extractor ex = new Extractor(fb);
			ex.extractVc(ai.getApiType(), ai.getApiVersion());

			Logger.info("Getting root contents...");
			ObjectContent[] roots = connection.getRootContents();

			for (int i = 0; i < roots.length; i++) {
				ManagedObjectReference obj = roots[i].getObj();
				if (obj.getType().equals("Datastore")) {
					Logger.info("Getting contents for Datastore " + obj.get_value());
					ex.extractDatastore(roots[i]);
				}
				else if (obj.getType().equals("HostSystem")) {
					Logger.info("Getting contents for HostSystem " + obj.get_value());
					// The host query can return VMs as well as the host itself, so each result is
					// sorted again by its own type.
					ObjectContent[] host = connection.getHosts(new ManagedObjectReference[] { obj });
					for (int j = 0; j < host.length; j++) {
						ManagedObjectReference child = host[j].getObj();
						if (child.getType().equals("VirtualMachine"))
							ex.extractVm(host[j]);
						else if (child.getType().equals("HostSystem"))
							ex.extractHost(host[j]);
					}
				}
				else if (obj.getType().equals("ComputeResource")) {
					Logger.info("Getting contents for ComputeResource " + obj.get_value());
					// Every result of this query goes to extractVm without a type check.
					ObjectContent[] crVMs = connection.getComputerResources(new ManagedObjectReference[] { obj });
					for (int j = 0; j < crVMs.length; j++) {
						ex.extractVm(crVMs[j]);
					}

				}
			}
		} finally {
			connection.logout();
		}
		// Elapsed time uses integer division, so 4500 ms is logged as 4 secs. It is only logged
		// when no exception escaped.
		Logger.info("Collecting took " + (System.currentTimeMillis() - startTime) / 1000 + " secs");
	}

	/**
	 * Gathers metrics for every host and for each VM not powered off, datacenter by datacenter,
	 * using a Collector set to a one-hour period. There is no InvalidLogin mapping here, so login
	 * failures reach the caller as thrown.
	 */
	public void collectData(String vcHost, String vcLogin, String vcPassword, FactBase factBase)
			throws Exception {
		fb = factBase;
		connection = new VMWareConnection(vcHost, vcLogin, vcPassword);

		long start = System.currentTimeMillis();
		try {
			int dcCount = 0;
			int hostCount = 0;
			int vmCount = 0;

			Collector collector = new Collector(connection, fb);
			collector.setOneHourPeriod();

			ObjectContent[] dcs = getAllDatacenters();

			for (int i = 0; i < dcs.length; i++) {
				dcCount++;
				ManagedObjectReference dc = dcs[i].getObj();

				// Only one host property is requested, because the loop uses just the object
				// reference and its value as the host id.
				PropertySpec hostAttributes = new PropertySpec();
				hostAttributes.setType("HostSystem");
				hostAttributes.setPathSet(new String[] { "runtime.connectionState" });

				ObjectContent[] hosts = getDatacenterHosts(dc, hostAttributes);
				for (int j = 0; j < hosts.length; j++) {
					hostCount++;
					ManagedObjectReference host = hosts[j].getObj();
					String hostId = host.get_value();

					collector.getHostMetrics(host, hostId);
					// Real time:
					if (connection.getStatisticsLevel() == 2)
						collector.getHostMetricsRealTime(host, hostId);
				}

				PropertySpec vmAttributes = new PropertySpec();
				vmAttributes.setType("VirtualMachine");
				vmAttributes.setPathSet(new String[] { "runtime.powerState" });

				ObjectContent[] objcs = getDatacenterVms(dc, vmAttributes);
				ArrayList<ManagedObjectReference> vmlist = new ArrayList<ManagedObjectReference>();
				int psVmCount = 0;

				// getPropSet(0) is read as the power state because the spec above requests only
				// that path. The assert is checked only when assertions are enabled.
				for (int j = 0; j < objcs.length; j++) {
					vmCount++;
					DynamicProperty prop = objcs[j].getPropSet(0);
					assert (prop.getName().endsWith("powerState"));
					String ps = ((VirtualMachinePowerState) prop.getVal()).getValue();
					ManagedObjectReference vmObj = objcs[j].getObj();
					// The filter drops states ending in "Off", so "poweredOff" is skipped while
					// "poweredOn" and "suspended" are both kept.
					if (!ps.endsWith("Off")) {
						vmlist.add(vmObj);
						psVmCount++;
					}
				}

				Logger.info(objcs.length + " VMs collected, " + psVmCount + " powered on");

				// Now break vmlist into chunks of 25 to retrieve metrics
				for (@SuppressWarnings("unused")
				Iterator iterator = Utils.splitArray(vmlist, 25).iterator(); iterator
						.hasNext();) {
					// Each sublist from splitArray gets one historical metrics call, plus a
					// real-time call when the statistics level equals 2.
					ArrayList<ManagedObjectReference> vmlist2 = (ArrayList<ManagedObjectReference>) iterator.next();
					collector.getVmMetrics(vmlist2);

					// If stat level is 2, get real time metrics
					if (connection.getStatisticsLevel() == 2)
						collector.getVmMetricsRealTime(vmlist2, true);
				}

			}
		} finally {
			connection.logout();
		}

		Logger.info("Collecting took " + (System.currentTimeMillis() - start) / 1000 + " secs");
	}

	/**
	 * Collects only real-time metrics, and it does not walk the inventory. Host and VM references
	 * are rebuilt from ids stored in prevFactBase, so only objects recorded by an earlier
	 * discovery are queried.
	 */
	public void collectDataEx(String vcHost, String vcLogin, String vcPassword, FactBase factBase, FactBase prevFactBase)
			throws Exception {
		fb = factBase;
		connection = new VMWareConnection(vcHost, vcLogin, vcPassword);

		long start = System.currentTimeMillis();
		try {
			Collector collector = new Collector(connection, fb);
			collector.setOneHourPeriod();

			// Extract hosts
			ArrayList<ManagedObjectReference> hostlist = new ArrayList<ManagedObjectReference>();
			for (String hostId: prevFactBase.findObjects("objecttype", "Host")) {
				// The reference is built from a type string and a stored id. It only points at a
				// real object if the fact base ids are the server's managed object values.
				ManagedObjectReference host = new ManagedObjectReference();
				host.setType("HostSystem");
				host.set_value(hostId);

				hostlist.add(host);
			}

			Logger.info(hostlist.size() + " hosts to collect");
			for (@SuppressWarnings("unused")
			Iterator iterator = Utils.splitArray(hostlist, 20).iterator(); iterator
					.hasNext();) {
				ArrayList<ManagedObjectReference> hostlist2 = (ArrayList<ManagedObjectReference>) iterator.next();
				collector.getHostMetricsRealTime(hostlist2);
			}

			// Extract VMs
			ArrayList<ManagedObjectReference> vmlist = new ArrayList<ManagedObjectReference>();
			for (String vmId: prevFactBase.findObjects("objecttype", "VM")) {
				boolean isOn = false;

				try {
					// Here a VM must have a stored state ending in "On", so "suspended" is
					// excluded, unlike in collectData. If the lookup throws, the error is logged,
					// isOn stays false and the VM is skipped.
					isOn = prevFactBase.lookup(vmId, "runtime.powerstate").endsWith("On");
				} catch (Exception e) {
					Logger.error(e);
				}

				if (isOn) {
					ManagedObjectReference vm = new ManagedObjectReference();
					vm.setType("VirtualMachine");
					vm.set_value(vmId);

					vmlist.add(vm);
				}
			}

			Logger.info(vmlist.size() + " VMs to collect");
			for (@SuppressWarnings("unused")
			Iterator iterator = Utils.splitArray(vmlist, 10).iterator(); iterator
					.hasNext();) {
				ArrayList<ManagedObjectReference> vmlist2 = (ArrayList<ManagedObjectReference>) iterator.next();
				collector.getVmMetricsRealTime(vmlist2, true);
				// The first call passes true and later repeats pass false. With a test load scale
				// of 3 the loop runs for i = 1 and 2, giving three calls per sublist. A scale of 1
				// or less adds no repeats.
				for (int i = 1; i < SVWinService.getTestLoadScale(); i++)
					collector.getVmMetricsRealTime(vmlist2, false);
			}
		} finally {
			connection.logout();
		}

		Logger.info("Collecting took " + (System.currentTimeMillis() - start) / 1000 + " secs");
	}

	/**
	 * Starts at the root folder, which is skipped itself, and follows Folder.childEntity. The spec
	 * named "folder2child" lists a selection of the same name, so nested folders are followed
	 * recursively. Because the only PropertySpec is for Datacenter, only datacenters come back,
	 * each with its name.
	 */
	private ObjectContent[] getAllDatacenters() throws InvalidProperty, RemoteException {
		// Create Property Spec
		PropertySpec propertySpec = new PropertySpec();
		propertySpec.setType("Datacenter");
		propertySpec.setPathSet(new String[] { "name" });

		// Now create Object Spec
		TraversalSpec traversalSpec = new TraversalSpec();
		SelectionSpec selectionSpec = new SelectionSpec();
		selectionSpec.setName("folder2child");
		traversalSpec.setType("Folder");
		traversalSpec.setPath("childEntity");
		traversalSpec.setName(selectionSpec.getName());
		traversalSpec.setSelectSet(new SelectionSpec[] { selectionSpec });
		ObjectSpec objectSpec = new ObjectSpec();
		objectSpec.setObj(connection.getServiceContent().getRootFolder());
		objectSpec.setSkip(Boolean.TRUE);
		objectSpec.setSelectSet(new SelectionSpec[] { traversalSpec });

		// Create PropertyFilterSpec using the PropertySpec and ObjectPec
		// created above.
		PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
		propertyFilterSpec.setPropSet(new PropertySpec[] { propertySpec });
		propertyFilterSpec.setObjectSet(new ObjectSpec[] { objectSpec });

		ObjectContent[] dcs = connection.getService().retrieveProperties(
				connection.getServiceContent().getPropertyCollector(),
				new PropertyFilterSpec[] { propertyFilterSpec });

		// A null result from retrieveProperties becomes an empty array so callers can loop over it
		// without a null check.
		if (dcs == null)
			dcs = new ObjectContent[] {};

		return dcs;
	}

	// Retrieve hosts in a DC
	private ObjectContent[] getDatacenterHosts(ManagedObjectReference dc, PropertySpec propertySpec)
			throws InvalidProperty, RemoteException {
		TraversalSpec visitFolder2Cluster = new TraversalSpec();
		visitFolder2Cluster.setType("ClusterComputeResource");
		visitFolder2Cluster.setPath("host");
		visitFolder2Cluster.setName("cluster2host");

		TraversalSpec visitFolder2Computer = new TraversalSpec();
		visitFolder2Computer.setType("ComputeResource");
		visitFolder2Computer.setPath("host");
		visitFolder2Computer.setName("res2host");

		SelectionSpec visitFolder = new SelectionSpec();
		visitFolder.setName("folder2child");

		SelectionSpec visitDatacenter = new SelectionSpec();
		visitDatacenter.setName("dc2hostfolder");

		// traversalSpec is created before visitDC so visitDC can hold a reference to it; the
		// fields set on it below are still seen when the filter is sent.
		TraversalSpec traversalSpec = new TraversalSpec();
		TraversalSpec visitDC = new TraversalSpec();
		visitDC.setType("Datacenter");
		visitDC.setPath("hostFolder");
		visitDC.setName(visitDatacenter.getName());
		visitDC.setSelectSet(new SelectionSpec[] { traversalSpec });

		traversalSpec.setType("Folder");
		traversalSpec.setPath("childEntity");
		traversalSpec.setName(visitFolder.getName());
		// visitFolder carries the same name as this spec, "folder2child", which makes nested host
		// folders recurse.
		traversalSpec.setSelectSet(new SelectionSpec[] { visitFolder2Cluster, visitFolder, visitFolder2Computer });

		// Now create Object Spec
		ObjectSpec objectSpec = new ObjectSpec();
		objectSpec.setObj(dc);
		objectSpec.setSkip(new Boolean(true));
		objectSpec.setSelectSet(new SelectionSpec[] { visitDC });

		// Create PropertyFilterSpec using the PropertySpec and ObjectPec
		// created above.
		PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
		propertyFilterSpec.setPropSet(new PropertySpec[] { propertySpec });
		propertyFilterSpec.setObjectSet(new ObjectSpec[] { objectSpec });

		ObjectContent[] hosts = connection.getService().retrieveProperties(
				connection.getServiceContent().getPropertyCollector(),
				new PropertyFilterSpec[] { propertyFilterSpec });

		if (hosts == null)
			hosts = new ObjectContent[] {};

		return hosts;
	}

	// Retrieve all VMs in a DC
	private ObjectContent[] getDatacenterVms(ManagedObjectReference dc, PropertySpec propertySpec)
			throws InvalidProperty, RemoteException {

		SelectionSpec visitFolder = new SelectionSpec();
		visitFolder.setName("folder2childEntity");

		TraversalSpec traversalSpec = new TraversalSpec();
		traversalSpec.setType("Folder");
		traversalSpec.setPath("childEntity");
		traversalSpec.setName(visitFolder.getName());
		traversalSpec.setSelectSet(new SelectionSpec[] { visitFolder });

		TraversalSpec visitDatacenter = new TraversalSpec();

		visitDatacenter.setType("Datacenter");
		visitDatacenter.setPath("vmFolder");
		visitDatacenter.setSelectSet(new SelectionSpec[] { traversalSpec });

		ObjectSpec objectSpec = new ObjectSpec();
		objectSpec.setObj(dc);
		objectSpec.setSkip(Boolean.TRUE);
		objectSpec.setSelectSet(new SelectionSpec[] { visitDatacenter });

		// Create PropertyFilterSpec using the PropertySpec and ObjectPec
		// created above.
		PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
		propertyFilterSpec.setPropSet(new PropertySpec[] { propertySpec });
		propertyFilterSpec.setObjectSet(new ObjectSpec[] { objectSpec });

		ObjectContent[] objcs = connection.getService()
				.retrieveProperties(connection.getServiceContent().getPropertyCollector(),
						new PropertyFilterSpec[] { propertyFilterSpec });

		if (objcs == null)
			objcs = new ObjectContent[] {};

		return objcs;
	}

	/**
	 * Follows Datacenter.datastore one step from the given datacenter. setAll(false) limits the
	 * returned properties to the five listed paths.
	 */
	private ObjectContent[] getDatastores(ManagedObjectReference dc) throws InvalidProperty, RemoteException {
		// Create PropertyFilterSpec
		PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();

		PropertySpec propertySpec = new PropertySpec();
		propertySpec.setType("Datastore");
		propertySpec.setAll(new Boolean(false));
		propertySpec.setPathSet(new String[] { "summary.name", "summary.type", "vm", "host", "info" });

		propertyFilterSpec.setPropSet(new PropertySpec[] { propertySpec });

		TraversalSpec datastoreTraversal = new TraversalSpec();
		datastoreTraversal.setType("Datacenter");
		datastoreTraversal.setPath("datastore");

		ObjectSpec objectSpec = new ObjectSpec();
		objectSpec.setObj(dc);
		objectSpec.setSkip(new Boolean(false));
		objectSpec.setSelectSet(new SelectionSpec[] { datastoreTraversal });

		propertyFilterSpec.setObjectSet(new ObjectSpec[] { objectSpec });

		// Retrieve the datastores
		ObjectContent[] datastores = connection.getService().retrieveProperties(
				connection.getServiceContent().getPropertyCollector(),
				new PropertyFilterSpec[] { propertyFilterSpec });

		if (datastores == null)
			datastores = new ObjectContent[] {};

		return datastores;
	}

	/**
	 * Runs a full discovery and writes the FactBase to vc.db in the working directory with Java
	 * serialization, so FactBase must be Serializable. Failures are logged and not rethrown, so
	 * the process exits normally even after an error.
	 */
	public static void main(String[] args) {
		VcConnector vcc = new VcConnector();
		FactBase fb = new FactBase();

		try {
			vcc.discoverFactBase("host", "username", "password", fb);

			// try-with-resources closes the stream and its underlying file even if writeObject
			// throws.
			try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream("vc.db"))) {
				os.writeObject(fb);
			}
			Logger.info("Wrote vc.db");
		} catch (Exception e) {
			Logger.error(e);
		}
	}
}
