package com.daltetro.storageview.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.daltetro.storageview.factbase.FactBase;
import com.daltetro.storageview.vc.VcConnector;

import org.junit.Test;

/** I/O strands of the example inventory, as ModelBuilder gathers its fact bases. */
public class IoStrandTest {

    @Test
    public void mapsEachVmAndHostToTheLunOrNfsShareOfItsDatastores() throws Exception {
        FactBase[] factBases = exampleFactBases();
        IoStrand strands = new IoStrand(factBases[0], factBases[1]);

        IoStrand.Data vm = strands.getFromToData("vm-101", "vmhba33:0:0");
        assertEquals(3, vm.getLevels());
        assertEquals("datastore-31", vm.getDatastore());
        assertEquals("vmhba33:0:0", vm.getCanonical());
        assertEquals("iscsi", vm.getScsiType());
        assertEquals(1, vm.getRead().length);
        assertEquals("host-10", strands.getVmHost("vm-101"));

        IoStrand.Data host = strands.getFromToData("host-20", "vmhba1:0:1");
        assertEquals(2, host.getLevels());
        assertEquals("fcscsi", host.getScsiType());
        assertNotNull(host.getWrite());
        assertEquals(1, host.getWriteLatency().length);
        assertNull("host-10 has no VM on the FC LUN", strands.getFromToData("host-10", "vmhba1:0:1"));

        IoStrand.Data nfs = strands.getFromToData("vm-102", "nfs01.example:/export/vms");
        assertEquals("NFS", nfs.getDatastoreType());
        assertNotNull(nfs.getUsage());
        assertNotNull(strands.getFromToData("host-10", "nfs01.example:/export/vms").getRead());
        assertEquals(4, strands.getAllVmIoStrands().size());
        assertEquals(3, strands.getAllHostIoStrands().size());
    }

    /** The inventory and performance fact bases of the example, gathered as ModelBuilder does. */
    static FactBase[] exampleFactBases() throws Exception {
        FactBase inventory = new FactBase();
        FactBase performance = new FactBase();
        VcConnector vc = new VcConnector();
        vc.discoverFactBaseEx("https://localhost/sdk", "administrator", "vSphere-2010", inventory);
        vc.collectDataEx("https://localhost/sdk", "administrator", "vSphere-2010", performance, inventory);
        return new FactBase[] { inventory, performance };
    }
}
