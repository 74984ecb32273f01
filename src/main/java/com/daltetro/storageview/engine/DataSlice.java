/*
 * A data slice holds Tiles keyed by OType name, creating each one lazily from the SliceMetadata
 * definitions when it is first asked for. Every tile is sized with the slice's numPoints. The
 * projection and add-metric methods first register a derived OType in the shared metadata and then
 * build a new tile from the source tile. main is a self-test that fills a four-row tile, edits it
 * and projects it.
 */
package com.daltetro.storageview.engine;

import com.daltetro.storageview.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DataSlice implements Serializable {
    private SliceMetadata metadata;
    private Map<String, Tile> tileMap;
    private int numPoints; // total value points

    public DataSlice(SliceMetadata metadata, int numPoints) {
        this.metadata = metadata;
        tileMap = new HashMap<>();
        this.numPoints = numPoints;
    }

    /**
     * Repeated calls return the same stored Tile. An unknown name is logged and yields null
     * without adding an entry.
     */
    public Tile getTile(String otypeName) {
        if (!tileMap.containsKey(otypeName)) {
            SliceMetadata.OType otype = metadata.getOtypesMap().get(otypeName);
            if (otype == null) {
                Logger.error("getTile: bad OType: " + otypeName);
                return null;
            } else {
                Tile tile = new Tile(otype, numPoints);
                tileMap.put(otypeName, tile);
            }
        }
        return tileMap.get(otypeName);
    }

    /**
     * Covers only tiles already created through getTile, in HashMap order, which is unspecified.
     */
    public Iterator<Tile> iterator() {
        return tileMap.values().iterator();
    }

    /**
     * The derived tile is returned but not put into tileMap.
     */
    public Tile createTileProjectionOn(Tile tile, String name) {
        SliceMetadata.OType newOType = metadata.createProjection(tile.getOtype(), name);
        return tile.createProjectionOn(newOType);
    }

    public Tile createTileAddMetric(Tile tile, String metricName) throws SliceException {
        SliceMetadata.Metric m = metadata.getMetric(metricName);
        if (m == null) {
            // NoSuchMetricException is an inner class of Tile, hence the qualified tile.new.
            throw tile.new NoSuchMetricException(metricName);
        }
        SliceMetadata.OType newOType = metadata.createOtypeAddMetric(tile.getOtype(), m);
        return tile.createChangedMetrics(newOType);
    }


    // -------------- TESTS
    public static DataSlice createTestSlice() {
        SliceMetadata metadata = SliceMetadata.createVmStrands();
        // With numPoints 1, each metric of each row holds one point.
        DataSlice dsl = new DataSlice(metadata, 1);
        Tile t = dsl.getTile("vmstrands");
        try {
            t.addRowForce("vm1 host1 diskA", new String[]{"100x1", "200x1", "99x1", "0", "0", "0", "0"});
            t.addRowForce("vm2 host1 diskA", new String[]{"101x1", "201x1", "99x1", "0", "0", "0", "0"});
            t.addRowForce("vm3 host1 diskB", new String[]{"102x1", "202x1", "99x1", "0", "0", "0", "0"});
            t.addRowForce("vm4 host2 diskA", new String[]{"103x1", "203x1", "99x1", "0", "0", "0", "0"});
        } catch (SliceException e) {
            System.out.println(e);
        }
        return dsl;
    }

    public static void main(String[] args) {
        // create
        DataSlice dsl = createTestSlice();

        // modify
        Tile t = dsl.getTile("vmstrands");
        try {
            t.setData("vm4 host2 diskA", "cpuusage", 0, 98L);
        } catch (SliceException e) {
            System.out.println(e);
        }
        long[] tv = null;
        try {
            tv = t.getData("vm2 host1 diskA", "read");
        } catch (SliceException ex) {
            System.out.println(ex);
        }
        // This expects the first column of vm2's row, "101x1", to read back as the one-element
        // array {101}.
        if (tv.length == 1 && tv[0] == 101) {
            System.out.println("createTestSlice test successful.");
        }
        try {
            t.setData("vm2 host1 diskA", "read", 0, 104L);
        } catch (SliceException ex) {
            System.out.println(ex);
        }
        t.dump();
        try {
            if (t.getData("vm2 host1 diskA", "read", 0) == 104) {
                System.out.println("insert and compare test successful.");
            }
        } catch (SliceException ex) {
            System.out.println(ex);
        }

        // manipulate
        System.out.println("Creating projection type.");
        // This overload takes the OType name as a String, while createTileProjectionOn passes the
        // OType itself.
        SliceMetadata.OType newOType = dsl.metadata.createProjection("vmstrands", "vm");
        System.out.println("  successful.");
        System.out.println("Creating projection tile.");
        Tile newT = t.createProjectionOn(newOType);
        newT.dump();
        try {
            // Dropping the vm part merges vm1 and vm2, which share "host1 diskA", so their reads
            // are added: 100 + 104 = 204, with vm2's read set to 104 above.
            if (newT.getData("host1 diskA", "read", 0) == 204) {
                System.out.println("project test successful.");
            }
        } catch (SliceException ex) {
            System.out.println(ex);
        }
        System.out.println("Creating projection tile 2.");
        // The first projection's tile is projected again, with its OType found by the registered
        // name.
        newOType = dsl.metadata.createProjection("vmstrands-p-vm", "disk");
        newT = newT.createProjectionOn(newOType);
        newT.dump();

        System.out.println("Creating projection tile: over disk.");
        newOType = dsl.metadata.createProjection("vmstrands", "disk");
        // This projects the original tile directly over disk, for comparison with the two-step
        // result.
        newT = t.createProjectionOn(newOType);
        newT.dump();

        System.out.println("done.");
    }
}
