/*
 * Runs NativeAccessor.main in-process and compares its printed line with the PROGRAMDATA
 * environment variable. It then runs the class in a child JVM with PROGRAMDATA removed, expecting
 * an error message and a printed null.
 */
package com.daltetro.storageview.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class NativeAccessorTest {

    @Test
    public void printsTheCommonApplicationDataFolder() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            NativeAccessor.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals(System.getenv("PROGRAMDATA"), printed.toString().trim());

        // The child uses the same java binary, class path and jna.library.path, so the missing
        // variable is the only difference.
        ProcessBuilder without = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "java", "-Djna.library.path=" + System.getProperty("jna.library.path"), "-cp",
                System.getProperty("java.class.path"), NativeAccessor.class.getName());
        without.environment().remove("PROGRAMDATA");
        // Merging stderr into stdout lets one read see both the error line and the printed value.
        without.redirectErrorStream(true);
        Process process = without.start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        assertTrue(output, output.contains("ERROR Cannot get Common Application Data directory path"));
        assertTrue(output, output.trim().endsWith("null"));
    }
}
