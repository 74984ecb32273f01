/*
 * Fills the vmstrands tile of a one-interval DataSlice with three VM tuples, then checks several
 * behaviours. These are projections that drop a position, sorted metric queries, BadTupleException
 * for tuples without a row, and setDataWhere.
 */
package com.daltetro.storageview.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** Tile projections and the metric queries that Summarizer builds the model from. */
public class TileTest {

    @Test
    public void projectionsSumVolumesAndKeepTheLargestLatency() throws Exception {
        DataSlice slice = new DataSlice(SliceMetadata.createVmStrands(), 1);
        Tile vmstrands = slice.getTile("vmstrands");
        long[][] rows = { { 100, 5 }, { 300, 9 }, { 50, 2 } };
        String[] tuples = { "vm1 host1 ds1", "vm2 host1 ds1", "vm3 host2 ds1" };
        for (int i = 0; i < tuples.length; i++) {
            vmstrands.addRowForce(tuples[i]);
            vmstrands.setData(tuples[i], "read", 0, rows[i][0]);
            vmstrands.setData(tuples[i], "writelatency", 0, rows[i][1]);
        }

        // Dropping vm merges vm1 and vm2 into "host1 ds1". Read sums to 100 + 300 = 400, while
        // writelatency keeps the larger value, 9 rather than 5.
        Tile hostDisk = slice.createTileProjectionOn(vmstrands, "vm");
        assertEquals(400, hostDisk.getData("host1 ds1", "read", 0));
        assertEquals(9, hostDisk.getData("host1 ds1", "writelatency", 0));
        // Dropping host as well gives ds1 a read of 400 + 50 = 450.
        Tile disk = slice.createTileProjectionOn(hostDisk, "host");
        assertEquals(450, disk.getData("ds1", "read", 0));

        List<String> order = new ArrayList<String>();
        // With false the pairs come largest first, so 9 precedes 2.
        for (Pair p : hostDisk.getMetricSorted("writelatency", 0, false)) {
            order.add(p.getName() + "=" + p.getValue());
        }
        assertEquals(Arrays.asList("host1 ds1=9", "host2 ds1=2"), order);

        // An unknown metric yields an empty list rather than an entry for the lookup error.
        assertTrue("no lookup error becomes an entry", vmstrands.getMetricSorted("nosuch", 0, false).isEmpty());

        // vm1 never ran on host2, so this tuple has no row. Reads, writes and interval writes on
        // it must each throw BadTupleException.
        String noRow = "vm1 host2 ds1";
        assertFalse(vmstrands.dataExists(noRow, "read", 0));
        for (ThrowingRunnable call : new ThrowingRunnable[] { () -> vmstrands.getData(noRow, "read", 0),
                () -> vmstrands.setData(noRow, "read", 0, 1),
                () -> vmstrands.setDataMetricInterval(Arrays.asList(new Pair(noRow, 1)), "read", 0) }) {
            assertThrows("a tuple without a row", Tile.BadTupleException.class, call);
        }

        // Each Pair name is matched against the vm position of every tuple; only vm2's row gets
        // 70, and the others stay at 0.
        vmstrands.setDataWhere("cpuusage", 0, "vm", Arrays.asList(new Pair("vm2", 70)));
        assertEquals(70, vmstrands.getData("vm2 host1 ds1", "cpuusage", 0));
        assertEquals(0, vmstrands.getData("vm1 host1 ds1", "cpuusage", 0));
    }
}
