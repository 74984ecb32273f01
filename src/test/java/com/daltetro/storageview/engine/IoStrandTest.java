/*
 * Builds the example's inventory and performance fact bases through VcConnector, then checks
 * IoStrand data between VMs or hosts and the LUN canonical names or NFS shares they reach. The
 * second test edits the fact bases. It shows that an NFS strand sums only its own host's nic
 * traffic, that it accepts the NFS41 type, and that it ignores an LV without a canonical name. The
 * third test hand-builds an inventory where an LV's name differs from its canonical name.
 */
package com.daltetro.storageview.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.daltetro.storageview.factbase.FactBase;
import com.daltetro.storageview.vc.VcConnector;

import java.util.Arrays;

import org.junit.Test;

/** I/O strands of the example inventory, as ModelBuilder gathers its fact bases. */
public class IoStrandTest {

    @Test
    public void mapsEachVmAndHostToTheLunOrNfsShareOfItsDatastores() throws Exception {
        FactBase[] factBases = exampleFactBases();
        IoStrand strands = new IoStrand(factBases[0], factBases[1]);

        // A VM strand has three levels and carries its datastore, the canonical name and the SCSI
        // type of the iSCSI LUN.
        IoStrand.Data vm = strands.getFromToData("vm-101", "vmhba33:0:0");
        assertEquals(3, vm.getLevels());
        assertEquals("datastore-31", vm.getDatastore());
        assertEquals("vmhba33:0:0", vm.getCanonical());
        assertEquals("iscsi", vm.getScsiType());
        assertEquals(1, vm.getRead().length);
        assertEquals("host-10", strands.getVmHost("vm-101"));

        // A host strand has one level fewer. host-10 gets null for the FC LUN because none of its
        // VMs uses it.
        IoStrand.Data host = strands.getFromToData("host-20", "vmhba1:0:1");
        assertEquals(2, host.getLevels());
        assertEquals("fcscsi", host.getScsiType());
        assertNotNull(host.getWrite());
        assertEquals(1, host.getWriteLatency().length);
        assertNull("host-10 has no VM on the FC LUN", strands.getFromToData("host-10", "vmhba1:0:1"));

        // NFS strands are keyed by server:export; the VM strand exposes usage and the host strand
        // a read series.
        IoStrand.Data nfs = strands.getFromToData("vm-102", "nfs01.example:/export/vms");
        assertEquals("NFS", nfs.getDatastoreType());
        assertNotNull(nfs.getUsage());
        assertNotNull(strands.getFromToData("host-10", "nfs01.example:/export/vms").getRead());
        // The example yields four VM strands and three host strands.
        assertEquals(4, strands.getAllVmIoStrands().size());
        assertEquals(3, strands.getAllHostIoStrands().size());
    }

    @Test
    public void nfsStrandsTakeTheirOwnHostsNicsForAnyNfsType() throws Exception {
        FactBase[] factBases = exampleFactBases();
        String nfs = "nfs01.example:/export/vms";
        // Read series of host-10 on the NFS share before any fact is changed.
        long[] own = new IoStrand(factBases[0], factBases[1]).getFromToData("host-10", nfs).getRead();
        // host-100's name begins with host-10, yet its copied nic traffic must not change
        // host-10's read series, so nics are matched by the exact host.
        factBases[1].addFact("host-100:vmnic0", "net.received", factBases[1].lookup("host-10:vmnic0", "net.received"));
        // The NFS datastore becomes type NFS41 and an LV without a canonical name is added; the
        // strands must still build.
        factBases[0].removeFact("datastore-33", "dstype", "NFS");
        factBases[0].addFact("datastore-33", "dstype", "NFS41");
        factBases[0].addFact("lv-without-canonical-name", "objecttype", "LV");

        IoStrand strands = new IoStrand(factBases[0], factBases[1]);
        assertArrayEquals(own, strands.getFromToData("host-10", nfs).getRead());
        assertNotNull(strands.getFromToData("vm-102", nfs).getUsage());

        // Twenty-four samples of 1 on vmnic1 give two entries of 12 × 1 × 300 = 3600. The first
        // entry adds to own[0] and the second stands alone, since own has a single entry.
        long[] twoHours = new long[24];
        Arrays.fill(twoHours, 1);
        factBases[1].addFact("host-10:vmnic1", "net.received", new RunLongs(twoHours).toString());
        assertArrayEquals("a longer series of another nic", new long[] { own[0] + 12 * 300, 12 * 300 },
                new IoStrand(factBases[0], factBases[1]).getFromToData("host-10", nfs).getRead());
    }

    @Test
    public void aStrandWhoseLvIsNotItsCanonicalNameFindsItsMetricsThroughItsTargetAndLun() {
        // vm-1 on host-10 uses datastore-1. Its first extent vmhba33:0:0 is lun-0 of target
        // host-10-vmhba33:0, which holds lv1, and lv1's canonical name is host-10-vmhba33:0:0.
        FactBase inventory = new FactBase();
        for (String fact : new String[] { "host-10 objecttype Host", "host-10 connectionstate connected",
                "vm-1 objecttype VM", "vm-1 runtime.powerstate poweredOn", "vm-1 host host-10",
                "vm-1 vmusesds datastore-1", "datastore-1 dstype VMFS", "datastore-1 dsfirstextent vmhba33:0:0",
                "host-10-vmhba33:0 objecttype ScsiTargetApparent", "host-10-vmhba33:0 scsitype iscsi",
                "host-10-vmhba33:0 lun-0 lv1", "lv1 objecttype LV", "lv1 canonicalname host-10-vmhba33:0:0" }) {
            // Each fact is split on spaces into object, attribute and value, so no part may
            // contain a space.
            String[] triple = fact.split(" ");
            inventory.addFact(triple[0], triple[1], triple[2]);
        }
        FactBase performance = new FactBase();
        // Twelve samples of 5 fold into one entry of 12 × 5 × 300 = 18000, written below as 60 *
        // 300.
        String series = new RunLongs(new long[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 }).toString();
        performance.addFact("vm-1:vmhba33:0:0", "disk.read", series);
        performance.addFact("vm-1:vmhba33:0:0", "disk.write", series);

        IoStrand.Data vm = new IoStrand(inventory, performance).getFromToData("vm-1", "vmhba33:0:0");
        // The canonical name comes back as vmhba33:0:0, the form used in the performance key
        // vm-1:vmhba33:0:0.
        assertEquals("vmhba33:0:0", vm.getCanonical());
        assertArrayEquals(new long[] { 60 * 300 }, vm.getRead());
    }

    /** The inventory and performance fact bases of the example, gathered as ModelBuilder does. */
    static FactBase[] exampleFactBases() throws Exception {
        // collectDataEx is given the discovered inventory, so discovery has to fill it first.
        FactBase inventory = new FactBase();
        FactBase performance = new FactBase();
        VcConnector vc = new VcConnector();
        vc.discoverFactBaseEx("https://localhost/sdk", "administrator", "vSphere-2010", inventory);
        vc.collectDataEx("https://localhost/sdk", "administrator", "vSphere-2010", performance, inventory);
        return new FactBase[] { inventory, performance };
    }
}
