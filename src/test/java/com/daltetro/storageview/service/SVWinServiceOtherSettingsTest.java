/*
 * Starts the service with unreadable settings (yes, three) and checks that the test load scale
 * falls back to 1 and extended logging stays off.
 */
package com.daltetro.storageview.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/** Settings that are not understood leave the defaults: no extended logging, a test load scale of 1. */
public class SVWinServiceOtherSettingsTest {

    @Test
    public void keepsTheDefaultsForValuesItDoesNotKnow() throws Exception {
        ServiceRun run = new ServiceRun("logging.extended=yes\ntestload.scale=three\n");
        run.copyExampleConfig();
        run.start();
        assertTrue(run.stop());

        String log = ServiceRun.log();
        // The bad scale is logged as a NumberFormatException. The single query line and the absent
        // dump and vc.fb show the defaults held, while the model still reaches ready.
        assertTrue(log.contains("java.lang.NumberFormatException: For input string: \"three\""));
        assertTrue(log.contains("Test load scale set to 1"));
        assertEquals(1, ServiceRun.count(log, "4 VMs to collect..."));
        assertFalse(log.contains("Inventory data dump"));
        assertFalse(Files.exists(ServiceRun.DATA_DIR.resolve("vc.fb")));
        assertTrue(ServiceRun.model().contains("<state>ready</state>"));
    }
}
