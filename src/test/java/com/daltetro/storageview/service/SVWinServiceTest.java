/*
 * Runs the service once on the example configuration and parses StorageView.dat with XPath. It
 * checks the ready state and the address. Each host/datastore pair must have a positive latency
 * and VMs ordered by falling positive throughput, and exactly four pairs with the expected VMs
 * must appear.
 */
package com.daltetro.storageview.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** The collection service from start() to stop() on the example inventory. */
public class SVWinServiceTest {

    @Test
    public void writesTheReadyModelOfTheExampleInventory() throws Exception {
        ServiceRun run = new ServiceRun(null);
        run.copyExampleConfig();
        run.start();
        assertTrue("start() returns after stop()", run.stop());

        // Two saves are expected from this single run.
        assertEquals(2, ServiceRun.count(ServiceRun.log(), "Saving data to"));
        Document dat = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(ServiceRun.model())));
        XPath xp = XPathFactory.newInstance().newXPath();
        assertEquals("ready", xp.evaluate("/StorageViewData/state", dat));
        assertEquals("https://localhost/sdk", xp.evaluate("/StorageViewData/esx", dat));

        NodeList pairs = (NodeList) xp.evaluate("//HostDatastore", dat, XPathConstants.NODESET);
        List<String> seen = new ArrayList<String>();
        for (int i = 0; i < pairs.getLength(); i++) {
            Node pair = pairs.item(i);
            String vms = "";
            NodeList vmNodes = (NodeList) xp.evaluate("vms/VirtualMachine", pair, XPathConstants.NODESET);
            // Starting at Double.MAX_VALUE lets the first VM pass the ordering check whatever its
            // throughput.
            double last = Double.MAX_VALUE;
            for (int j = 0; j < vmNodes.getLength(); j++) {
                double throughput = Double.parseDouble(xp.evaluate("throughput", vmNodes.item(j)));
                assertTrue("VMs sorted by throughput, largest first", throughput <= last && throughput > 0);
                last = throughput;
                vms += " " + xp.evaluate("name", vmNodes.item(j));
            }
            double latency = Double.parseDouble(xp.evaluate("latency", pair));
            assertTrue(latency > 0);
            // Each pair becomes text such as "esx01/ds-nfs:db01 file01", with VM names in
            // throughput order, so the checks below can match whole strings.
            seen.add(xp.evaluate("host/name", pair) + "/" + xp.evaluate("datastore/name", pair) + ":" + vms.trim());
        }
        // NFS traffic is the host nic traffic split by CPU share (db01 uses 4 times the CPU of file01);
        // its latency can only come from the engine, as no LUN of it is measured.
        assertTrue(seen.toString(), seen.remove("esx01/ds-nfs:db01 file01"));
        assertTrue(seen.toString(), seen.remove("esx01/ds-iscsi:web01"));
        assertTrue(seen.toString(), seen.remove("esx02/ds-fc:app01"));
        // esx01 sees ds-fc with no VM, so nothing follows the colon.
        assertTrue(seen.toString(), seen.remove("esx01/ds-fc:"));
        assertTrue(seen.toString(), seen.isEmpty());
        double db01 = Double.parseDouble(xp.evaluate("//VirtualMachine[name='db01']/throughput", dat));
        double file01 = Double.parseDouble(xp.evaluate("//VirtualMachine[name='file01']/throughput", dat));
        // db01 / file01 must lie between 3 and 5.
        assertEquals(4.0, db01 / file01, 1.0);
    }
}
