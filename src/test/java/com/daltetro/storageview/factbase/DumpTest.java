/*
 * Serializes a small FactBase to a temporary file and runs Dump.main on it with System.out
 * captured. It checks the object header, the indented attribute lines and the usage text printed
 * for zero or two arguments.
 */
package com.daltetro.storageview.factbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DumpTest {

    @Test
    public void printsEachObjectWithItsFacts() throws Exception {
        FactBase fb = new FactBase();
        fb.addFact("host-10", "objecttype", "Host");
        fb.addFact("host-10", "summary.config.name", "esx01");
        File file = File.createTempFile("dump", ".fb");
        file.deleteOnExit();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(fb);
        }

        String printed = dump(file.getPath());
        // An object prints as a header line with its name, followed by one indented "attribute =
        // value" line per fact.
        assertTrue(printed.startsWith(" host-10 -------------- "));
        assertTrue(printed.contains("   objecttype = Host"));
        assertTrue(printed.contains("   summary.config.name = esx01"));

        assertEquals("Usage: Dump filename", dump().trim());
        assertEquals("Usage: Dump filename", dump("a.fb", "b.fb").trim());
        // A file that does not exist prints nothing to standard output.
        assertEquals("", dump(new File(file.getParentFile(), "missing.fb").getPath()));
    }

    /**
     * Swaps System.out for a buffer around Dump.main and restores it in finally, so output is not
     * left redirected if main throws.
     */
    private static String dump(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Dump.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }
}
