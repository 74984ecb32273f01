/*
 * Static logging that writes timestamped info lines to System.out and error lines to System.err.
 * setLogFiles points both streams at one file, so it must run first for earlier messages to land
 * there. debug prints only while extended mode is on.
 */
package com.daltetro.storageview;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;

public class Logger {
    private static boolean extendedMode = false;

    private Logger() {
    }

    static public void setLogFiles(String fileDir) {
        try {
            File srvErr = new File(fileDir + File.separator + "SVService.log");
            // createNewFile returns false if the file already exists. The FileOutputStream below
            // is not in append mode, so every call empties the log.
            srvErr.createNewFile();
            PrintStream logStream = new PrintStream(new FileOutputStream(srvErr));
            System.setOut(logStream);
            // Both streams share one PrintStream, so errors and info lines interleave in the same
            // file.
            System.setErr(logStream);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    static public void setMode(boolean extendedMode) {
        Logger.extendedMode = extendedMode;
    }

    static public void error(Exception ex) {
        // Goes to System.err, so after setLogFiles stack traces land in the log file too.
        ex.printStackTrace();
    }

    static public void error(String msg) {
        System.err.print(Calendar.getInstance().getTime() + ": ERROR " + msg + "\n");
    }

    static public void info(String msg) {
        System.out.print(Calendar.getInstance().getTime() + ": " + msg + "\n");
    }

    static public void debug(String msg) {
        if (extendedMode) {
            // Debug output is indistinguishable from info lines.
            info(msg);
        }
    }

    static public boolean isExtendedMode() {
        return extendedMode;
    }
}
