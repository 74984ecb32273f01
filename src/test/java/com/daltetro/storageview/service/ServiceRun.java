package com.daltetro.storageview.service;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Runs SVWinService as the service host does, on the data folder under PROGRAMDATA (set by the
 * build), and lets a test wait for, or wake, one pass of its loop.
 */
class ServiceRun {
    /**
     * PROGRAMDATA must be set in the environment; without it Paths.get receives null and this
     * class fails to load.
     */
    static final Path DATA_DIR = Paths.get(System.getenv("PROGRAMDATA"), "DalteTro", "StorageVIEW");
    /**
     * Relative to the working directory, so tests must run from the folder that holds stubs.
     */
    static final Path EXAMPLE = Paths.get("stubs", "example", "ProgramData", "DalteTro", "StorageVIEW");

    private Thread host;

    /** Empties the data folder, then writes storageview.ini when settings are given. */
    ServiceRun(String settings) throws Exception {
        if (Files.exists(DATA_DIR)) {
            try (Stream<Path> files = Files.walk(DATA_DIR)) {
                // Deepest paths come first, so each folder is already empty when its own delete
                // comes. A delete that fails only returns false and is ignored.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(DATA_DIR);
        if (settings != null) {
            Files.writeString(DATA_DIR.resolve("storageview.ini"), settings);
        }
    }

    void copyExampleConfig() throws Exception {
        Files.copy(EXAMPLE.resolve("StorageViewConfig.xml"), DATA_DIR.resolve("StorageViewConfig.xml"),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** Rewrites one element of the configuration file. */
    void setConfig(String element, String value) throws Exception {
        Path config = DATA_DIR.resolve("StorageViewConfig.xml");
        // Rewrites every element of that name that holds text only. The value is used as a regex
        // replacement string, so a $ or \ in it is read as a group reference.
        Files.writeString(config, read(config).replaceAll("<" + element + ">[^<]*<", "<" + element + ">" + value + "<"));
    }

    /** Starts the service on a thread of its own and waits for its first pass. */
    void start() throws Exception {
        // SVWinService.start returns only after stop, so it needs a thread of its own.
        host = new Thread(SVWinService::start);
        host.start();
        awaitPasses(1);
    }

    /** Stops the service; true when start() has returned. */
    boolean stop() throws Exception {
        SVWinService.stop();
        // Waits at most 20 s. If the thread is still alive after that, the call reports false
        // rather than throwing.
        host.join(20000);
        return !host.isAlive();
    }

    /** Wakes the waiting loop, as the end of its 15 s wait would, and waits for that pass to end. */
    void pass() throws Exception {
        int done = passes();
        Object service = field(SVWinService.class, "service", null);
        long end = System.currentTimeMillis() + 30000;
        // The notify is repeated every 100 ms because one sent while the loop is busy, and not
        // waiting, is lost.
        while (passes() == done && System.currentTimeMillis() < end) {
            synchronized (service) {
                service.notifyAll();
            }
            Thread.sleep(100);
        }
        awaitPasses(done + 1);
    }

    private void awaitPasses(int n) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Object service = field(SVWinService.class, "service", null);
            Thread loop = service == null ? null : (Thread) field(SVWinService.class, "mainThread", service);
            // A pass counts as ended only when its log line exists and the loop thread is back in
            // its timed wait. This keeps a test from reading files halfway through a pass.
            if (passes() >= n && loop != null && loop.getState() == Thread.State.TIMED_WAITING) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no pass of the service loop ended");
    }

    private static Object field(Class<?> type, String name, Object target) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    int passes() throws Exception {
        // One "Config path:" line in the log counts as one pass. Before the log exists this gives
        // 0.
        return count(log(), "Config path:");
    }

    static int count(String text, String part) {
        int n = 0;
        // Each search restarts one character after the last hit, so matches may overlap: "aaa"
        // counted for "aa" gives 2.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    static String log() throws Exception {
        Path log = DATA_DIR.resolve("SVService.log");
        return Files.exists(log) ? read(log) : "";
    }

    static String model() throws Exception {
        return read(DATA_DIR.resolve("StorageView.dat"));
    }

    static String read(Path path) throws Exception {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }
}
