/*
 * Takes one ServiceRun through successive passes, changing the configuration between them. The
 * steps are no file, a wrong password, the right one, an unchanged file, an empty address, a new
 * collection period, an http address and a broken inventory. After each pass the log and
 * StorageView.dat are read, and the count of "Saving data to" lines shows whether a collection
 * ran. Extended logging is on, so both fact bases are dumped to the log and saved; the test load
 * scale is 3.
 */
package com.daltetro.storageview.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daltetro.storageview.CryptoUtils;
import com.daltetro.storageview.factbase.FactBase;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** The service loop's branches: missing, wrong, changed and unchanged configuration, faults, settings. */
public class SVWinServiceSettingsTest {

    @Test
    public void followsTheConfigurationAndTheSettingsFromPassToPass() throws Exception {
        ServiceRun run = new ServiceRun("logging.extended=1\ntestload.scale=3\n");
        run.start();
        // Without a configuration file, no model file is written.
        assertTrue(ServiceRun.log().contains("Configuration file not found!"));
        assertFalse(Files.exists(ServiceRun.DATA_DIR.resolve("StorageView.dat")));

        run.copyExampleConfig();
        // A wrong password, encrypted like the real one, makes authorization fail; the error model
        // still carries the address and login name.
        run.setConfig("password", CryptoUtils.encryptAES("not-the-password"));
        run.pass();
        String model = ServiceRun.model();
        assertTrue(model.contains("<state>error</state>"));
        assertTrue(model.contains("<error>Can not connect to VMware vCenter or ESX host. Please check the entered"
                + " address and credentials are correct.</error>"));
        assertTrue(model.contains("<esx>https://localhost/sdk</esx>"));
        assertTrue(model.contains("<loginName>administrator</loginName>"));
        run.pass();
        // The next pass tries again, so the failure is logged twice.
        assertEquals("an error is tried again at the next pass", 2, ServiceRun.count(ServiceRun.log(), "Authorization failed!"));

        run.copyExampleConfig();
        int saved = ServiceRun.count(ServiceRun.log(), "Saving data to");
        int queries = ServiceRun.count(ServiceRun.log(), "4 VMs to collect...");
        // The right configuration saves twice, and testload.scale=3 runs the VM query three times.
        run.pass();
        String log = ServiceRun.log();
        assertEquals("collecting, then ready", saved + 2, ServiceRun.count(log, "Saving data to"));
        assertTrue(ServiceRun.model().contains("<state>ready</state>"));
        assertEquals("testload.scale=3", queries + 3, ServiceRun.count(log, "4 VMs to collect..."));
        assertTrue(log.contains("---------- Inventory data dump") && log.contains("   dsname = ds-nfs"));
        assertTrue(log.contains("---------- Performance data dump") && log.contains("   cpu.usagemhz = "));
        assertEquals("Host", readFactBase(ServiceRun.DATA_DIR.resolve("vc.fb")).lookup("host-10", "objecttype"));
        assertTrue(readFactBase(ServiceRun.DATA_DIR.resolve("data.fb")).lookup("vm-101:", "cpu.usagemhz") != null);

        // The same configuration again brings no new save until its collection period has passed.
        run.pass();
        assertEquals("an unchanged configuration waits for its period", saved + 2,
                ServiceRun.count(ServiceRun.log(), "Saving data to"));
        // An empty urladress raises StringIndexOutOfBoundsException in the pass; it is logged and
        // the loop continues.
        run.setConfig("urladress", "");
        run.pass();
        assertTrue("a malformed configuration is logged and polling goes on",
                ServiceRun.log().contains("StringIndexOutOfBoundsException"));
        run.copyExampleConfig();
        // A new collectionPeriod makes a changed configuration, so this pass collects again and
        // saves two more times.
        run.setConfig("collectionPeriod", "60000");
        run.pass();
        assertEquals(saved + 4, ServiceRun.count(ServiceRun.log(), "Saving data to"));
        assertTrue(ServiceRun.model().contains("<state>ready</state>"));

        run.setConfig("urladress", "http://127.0.0.1");
        run.pass();
        assertTrue(ServiceRun.model().contains("<error>Cannot connect to https://127.0.0.1/sdk</error>"));

        // The vim25.inventory property points to an inventory file cut off after its opening tags,
        // which gives the generic unexpected-error model.
        Path broken = Files.createTempDirectory("inventory");
        Files.writeString(broken.resolve("localhost.xml"), "<inventory><mo>");
        System.setProperty("vim25.inventory", broken.toString());
        run.copyExampleConfig();
        run.pass();
        assertTrue(ServiceRun.model().contains("<error>Unexpected error in StorageVIEW Service!</error>"));

        assertTrue("start() returns after stop()", run.stop());
    }

    /**
     * Reads back a FactBase that the service serialized.
     */
    private static FactBase readFactBase(Path file) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file.toFile()))) {
            return (FactBase) in.readObject();
        }
    }
}
