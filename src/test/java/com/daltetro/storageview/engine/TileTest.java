package com.daltetro.storageview.engine;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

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

        Tile hostDisk = slice.createTileProjectionOn(vmstrands, "vm");
        assertEquals(400, hostDisk.getData("host1 ds1", "read", 0));
        assertEquals(9, hostDisk.getData("host1 ds1", "writelatency", 0));
        Tile disk = slice.createTileProjectionOn(hostDisk, "host");
        assertEquals(450, disk.getData("ds1", "read", 0));

        List<String> order = new ArrayList<String>();
        for (Pair p : hostDisk.getMetricSorted("writelatency", 0, false)) {
            order.add(p.getName() + "=" + p.getValue());
        }
        assertEquals(Arrays.asList("host1 ds1=9", "host2 ds1=2"), order);

        vmstrands.setDataWhere("cpuusage", 0, "vm", Arrays.asList(new Pair("vm2", 70)));
        assertEquals(70, vmstrands.getData("vm2 host1 ds1", "cpuusage", 0));
        assertEquals(0, vmstrands.getData("vm1 host1 ds1", "cpuusage", 0));
    }
}
