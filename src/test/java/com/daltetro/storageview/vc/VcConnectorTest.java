package com.daltetro.storageview.vc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.daltetro.storageview.engine.RunLongs;
import com.daltetro.storageview.factbase.FactBase;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;

/** The per-datacenter calls on the example inventory (stubs/example/inventory/localhost.xml). */
public class VcConnectorTest {
    private static final String URL = "https://localhost/sdk";
    /**
     * Read once per test instance, before any test redirects the property, so example() and
     * restoreInventory() always refer to the original folder.
     */
    private final String inventory = System.getProperty("vim25.inventory");

    /**
     * Needed because useInventory leaves the property pointing at a temporary folder, and later
     * tests in the same JVM would otherwise read the edited copy.
     */
    @After
    public void restoreInventory() {
        System.setProperty("vim25.inventory", inventory);
    }

    @Test
    public void discoverFactBaseWalksEveryDatacenter() throws Exception {
        FactBase fb = new FactBase();
        new VcConnector().discoverFactBase(URL, "administrator", "vSphere-2010", fb);

        assertEquals("VC", fb.lookup("vmware", "objecttype"));
        assertEquals("[host-10, host-20]", objects(fb, "Host"));
        assertEquals("[vm-101, vm-102, vm-103, vm-104, vm-105]", objects(fb, "VM"));
        assertEquals("[datastore-31, datastore-32, datastore-33]", objects(fb, "Datastore"));
        // HostStorage ids join the host id and the mount path, so one datastore mounted on two
        // hosts, ds-fc here, gives two entries.
        assertEquals("[host-10-/vmfs/volumes/ds-fc, host-10-/vmfs/volumes/ds-iscsi, host-10-/vmfs/volumes/ds-nfs,"
                + " host-20-/vmfs/volumes/ds-fc]", objects(fb, "HostStorage"));
        assertEquals("[host-10-vmhba1:0, host-10-vmhba33:0, host-20-vmhba1:0]", objects(fb, "ScsiTargetApparent"));
        assertEquals("[vmhba1:0:1, vmhba33:0:0]", objects(fb, "LV"));
        assertEquals("db01", fb.lookup("vm-102", "name"));
        assertEquals("host-10", fb.lookup("vm-102", "host"));
        assertEquals("vmhba1:0:1", fb.lookup("host-20-/vmfs/volumes/ds-fc", "can"));
        assertEquals("iscsi", fb.lookup("host-10-vmhba33:0", "scsitype"));
        assertEquals("vmhba33:0:0", fb.lookup("host-10-vmhba33:0", "lun-0"));
        assertEquals("nfs01.example", fb.lookup("datastore-33", "dsremotehost"));
    }

    @Test(expected = AuthException.class)
    public void discoverFactBaseRefusesWrongCredentials() throws Exception {
        new VcConnector().discoverFactBase(URL, "administrator", "guess", new FactBase());
    }

    @Test
    public void collectDataTakesRealTimeMetricsAtStatisticsLevelTwo() throws Exception {
        FactBase fb = new FactBase();
        new VcConnector().collectData(URL, "administrator", "vSphere-2010", fb);
        assertNotNull(fb.lookup("host-10:vmhba33:0:0", "disk.deviceWriteLatency"));
        assertNotNull(fb.lookup("host-20:vmnic0", "net.received"));
        assertNotNull(fb.lookup("vm-104:vmhba1:0:1", "disk.read"));
        assertNotNull(fb.lookup("vm-103:", "cpu.usagemhz"));
        // vm-105 is powered off, so collection must not query it and no "vm-105:" key gets any
        // attribute.
        assertEquals("powered off: not asked", 0, fb.findAttributesForObject("vm-105:").size());

        // Raising the level from 2 to 3 must change which series is kept: the 12 values checked
        // below, and a single disk.read entry for vm-104.
        useInventory(example().replace("<level>2</level>", "<level>3</level>"));
        fb = new FactBase();
        new VcConnector().collectData(URL, "administrator", "vSphere-2010", fb);
        assertArrayEquals("5-minute series only", new long[] { 874, 829, 842, 931, 927, 837, 881, 843, 961, 928, 835, 964 },
                RunLongs.parseArray(fb.lookup("host-10:vmhba33:0:0", "disk.read")));
        assertEquals(1, fb.findValues("disk.read", "vm-104:vmhba1:0:1").size());

        // With every historicalInterval property deleted, level 2 no longer picks out one series,
        // so vm-104 gets two disk.read values, real time included.
        useInventory(example().replaceAll("<prop name=\"historicalInterval\">.*</prop>", ""));
        fb = new FactBase();
        new VcConnector().collectData(URL, "administrator", "vSphere-2010", fb);
        assertEquals("no historical interval: level 2, real time too", 2,
                fb.findValues("disk.read", "vm-104:vmhba1:0:1").size());
    }

    @Test
    public void computeResourcesReachTheVmsOfTheirResourcePools() throws Exception {
        VMWareConnection connection = new VMWareConnection(URL, "administrator", "vSphere-2010");
        ManagedObjectReference cr = new ManagedObjectReference();
        cr.setType("ComputeResource");
        cr.set_value("domain-s21");
        Set<String> vms = new TreeSet<String>();
        // The ComputeResource reference is built by hand, so only what the traversal reaches from
        // domain-s21 counts; the set ignores the order and any repeats in the answer.
        for (ObjectContent oc : connection.getComputerResources(new ManagedObjectReference[] { cr })) {
            vms.add(oc.getObj().get_value());
        }
        assertEquals("[vm-104, vm-105]", vms.toString());
    }

    /**
     * Always reads the unedited file, because inventory keeps the folder that was set when the
     * test started.
     */
    private String example() throws Exception {
        return Files.readString(Paths.get(inventory, "localhost.xml"));
    }

    private static void useInventory(String text) throws Exception {
        // Each call writes to a fresh temporary folder. The stub server loads its file only on
        // first use, so only connections made after this call see the new text.
        Path folder = Files.createTempDirectory("inventory");
        Files.writeString(folder.resolve("localhost.xml"), text);
        System.setProperty("vim25.inventory", folder.toString());
    }

    /**
     * The TreeSet sorts the ids, so the expected strings don't depend on the order FactBase
     * returns them in.
     */
    static String objects(FactBase fb, String type) {
        Set<String> sorted = new TreeSet<String>(fb.findObjects("objecttype", type));
        return sorted.toString();
    }
}
