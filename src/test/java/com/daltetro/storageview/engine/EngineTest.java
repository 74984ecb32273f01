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
        Map<String, String> light = solve("100 50");
        assertEquals(Set.of("h1 nfs1"), light.keySet());
        long lightLatency = Long.parseLong(light.get("h1 nfs1"));
        long heavyLatency = Long.parseLong(solve("4000 2000").get("h1 nfs1"));
        assertTrue(lightLatency + " < " + heavyLatency, 0 < lightLatency && lightLatency < heavyLatency);
    }

    private static Map<String, String> solve(String nfsLoad) {
        Map<String, TypedDatastore> datastores = new HashMap<String, TypedDatastore>();
        datastores.put("nfs1", datastore("NFS", null));
        datastores.put("fc1", datastore("VMFS", "vmhba1:0:1"));
        ScsiTargetApparent target = new ScsiTargetApparent();
        target.setScsiType("fcscsi");
        target.getLuns().put("lun-1", "vmhba1:0:1");
        Map<String, String> io = new HashMap<String, String>();
        io.put("h1 nfs1", nfsLoad);
        io.put("h1 fc1", "300 100");
        Engine engine = new Engine(Set.of("h1"), datastores, Map.of("h1-vmhba1:0", target),
                Map.of("vmhba1:0:1", "h1-vmhba1:0:1"), io, Map.of("h1 fc1", "3 4"));
        return engine.solveSyntheticLatencies();
    }

    private static TypedDatastore datastore(String type, String firstExtent) {
        TypedDatastore ds = new TypedDatastore();
        ds.setType(type);
        ds.setRemoteHost("nas1");
        ds.setFirstExtent(firstExtent);
        return ds;
    }
}
