/*
 * Builds a small Engine fixture and checks which host/datastore pairs solveSyntheticLatencies
 * returns and how the solved latency moves with load. The fixture has host h1, NFS datastores nfs1
 * and nfs2 on remote host nas1, and a VMFS datastore fc1 whose first extent is a LUN of an FC
 * target. A third test checks the service figure of a RAID 5 model.
 */
package com.daltetro.storageview.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** Synthetic latencies: only for pairs with no measured latency, and growing with the load. */
public class EngineTest {

    @Test
    public void solvesPairsWithoutMeasuredLatencyByTheirLoad() {
        // Only h1 nfs1 is expected, because h1 fc1 has a measured latency ("3 4") in the last map
        // given to the Engine.
        Map<String, String> light = solve("100 50");
        assertEquals(Set.of("h1 nfs1"), light.keySet());
        long lightLatency = Long.parseLong(light.get("h1 nfs1"));
        // The same fixture with forty times the nfs1 load; the light latency must be above zero
        // and strictly below the heavy one.
        long heavyLatency = Long.parseLong(solve("4000 2000").get("h1 nfs1"));
        assertTrue(lightLatency + " < " + heavyLatency, 0 < lightLatency && lightLatency < heavyLatency);
    }

    @Test
    public void skipsIoEntriesItCannotModel() {
        // These extra entries are a datastore absent from the map (ghost), a key naming only a
        // host, and nfs2 with a non-numeric load. None may appear in the result, and the nfs1
        // latency must equal the one solved without them.
        Map<String, String> solved = solve("100 50", "h1 ghost", "10 10", "h1", "10 10", "h1 nfs2", "many 5");
        assertEquals(Set.of("h1 nfs1"), solved.keySet());
        assertEquals(Long.parseLong(solve("100 50").get("h1 nfs1")), Long.parseLong(solved.get("h1 nfs1")));
    }

    @Test
    public void raid5CountsEachReadOnceAndEachWriteFourTimes() {
        // With these arguments the expected value is 0.005 × 10 / 9 / 5 ≈ 0.0011111, compared
        // within 1e-12.
        assertEquals(0.005 * 10 / 9 / 5, RaidModel.createRaid5(6, RaidModel.DiskType.Mechanical_FC, 1.0, 1).getSi(), 1e-12);
    }

    /**
     * Puts the given nfs1 load and any extra io entries into the fixture, then returns the
     * engine's map from "host datastore" keys to latency text.
     */
    private static Map<String, String> solve(String nfsLoad, String... moreIo) {
        Map<String, TypedDatastore> datastores = new HashMap<String, TypedDatastore>();
        datastores.put("nfs1", datastore("NFS", null));
        datastores.put("fc1", datastore("VMFS", "vmhba1:0:1"));
        datastores.put("nfs2", datastore("NFS", null));
        ScsiTargetApparent target = new ScsiTargetApparent();
        target.setScsiType("fcscsi");
        target.getLuns().put("lun-1", "vmhba1:0:1");
        Map<String, String> io = new HashMap<String, String>();
        io.put("h1 nfs1", nfsLoad);
        io.put("h1 fc1", "300 100");
        // moreIo alternates keys and values, so an odd count would make moreIo[i + 1] throw.
        for (int i = 0; i < moreIo.length; i += 2) {
            io.put(moreIo[i], moreIo[i + 1]);
        }
        // The target h1-vmhba1:0 lists lun-1 as vmhba1:0:1, the first extent of fc1; this ties fc1
        // to an FC LUN.
        Engine engine = new Engine(Set.of("h1"), datastores, Map.of("h1-vmhba1:0", target),
                Map.of("vmhba1:0:1", "h1-vmhba1:0:1"), io, Map.of("h1 fc1", "3 4"));
        return engine.solveSyntheticLatencies();
    }

    /**
     * Every datastore gets remote host nas1, and only fc1 is given a first extent.
     */
    private static TypedDatastore datastore(String type, String firstExtent) {
        TypedDatastore ds = new TypedDatastore();
        ds.setType(type);
        ds.setRemoteHost("nas1");
        ds.setFirstExtent(firstExtent);
        return ds;
    }
}
