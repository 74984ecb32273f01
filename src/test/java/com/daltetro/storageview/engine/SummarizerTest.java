/*
 * Removes the device write latency fact of host-10's iSCSI LUN from the example performance data.
 * It then checks that Summarizer still builds a ready model with four host/datastore pairs,
 * exactly one of them on datastore-31.
 */
package com.daltetro.storageview.engine;

import static org.junit.Assert.assertEquals;

import com.daltetro.storageview.factbase.FactBase;
import com.daltetro.storageview.service.HostDatastore;
import com.daltetro.storageview.service.StorageViewData;

import org.junit.Test;

public class SummarizerTest {

    @Test
    public void aLunWithoutDeviceWriteLatencyKeepsItsPair() throws Exception {
        FactBase[] factBases = IoStrandTest.exampleFactBases();
        FactBase performance = factBases[1];
        String lun = "host-10:vmhba33:0:0";
        // removeFact takes the current value, which lookup supplies so that exactly that fact is
        // removed.
        performance.removeFact(lun, "disk.deviceWriteLatency", performance.lookup(lun, "disk.deviceWriteLatency"));

        StorageViewData model = new Summarizer(factBases[0], performance).buildModel("https://localhost/sdk", "administrator");
        assertEquals("ready", model.getState());
        int iscsi = 0;
        for (HostDatastore pair : model.getHostDatastores()) {
            iscsi += pair.getDatastore().getUuid().equals("datastore-31") ? 1 : 0;
        }
        assertEquals(4, model.getHostDatastores().length);
        assertEquals(1, iscsi);
    }
}
