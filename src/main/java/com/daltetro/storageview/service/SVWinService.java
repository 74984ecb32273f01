/*
 * Runs a background polling loop that reads an XML configuration, collects storage data and writes
 * the result to StorageView.dat under the shared data directory. The constructor reads
 * storageview.ini, creates the ModelBuilder and starts the worker thread; start() creates the
 * single static instance and blocks joining that thread until stop() ends it. Each 15-second tick
 * reloads the configuration and collects when the configuration changed, the last collection
 * failed, none has run yet, or the collection period has elapsed. Failures become error models
 * that are saved in place of data, and they force a full collection on the next tick. One lazily
 * built XStream both reads the configuration and writes the models.
 */
package com.daltetro.storageview.service;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.daltetro.storageview.CryptoUtils;
import com.daltetro.storageview.Logger;
import com.daltetro.storageview.vc.AuthException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.axis.AxisFault;
import org.apache.axis.utils.JavaUtils;

public class SVWinService
{
    public static final String BUILD = "100727.1238";
    /**
     * Wait between loop ticks; the configuration file is re-read every tick, while collection
     * itself is paced by the configured collection period.
     */
    private static final long UPDATE_INTERVAL_MS = 15 * 1000;

    private final String dataDir;

    private Properties settings = new Properties();
    private XStream xStream = null;
    private ModelBuilder modelBuilder = null;

    private Configuration config = null;
    /**
     * Stays null until the first collection attempt, and is set after every attempt, including
     * failed ones.
     */
    private Calendar lastCollectTime;
    /**
     * Set when a collection fails, so the next tick collects again regardless of the period and
     * builds the whole model; cleared at the start of each attempt.
     */
    private boolean errorOccured = false;

    private Thread mainThread;
    /**
     * Written by stopService() from another thread and by the loop itself on interrupt, so
     * volatile makes the loop see the change.
     */
    private volatile boolean stop = false;
    /**
     * Static so other code can read it through getTestLoadScale() without the instance; 1 is the
     * default.
     */
    private static int testLoadScale = 1;
    private static SVWinService service;

    public static void main(String[] args)
    {
        start();
    }

    /**
     * Log files go to the same directory the constructor later uses as dataDir.
     */
    public static void start()
    {
        Logger.setLogFiles(NativeAccessor.getCommonApplicationDataPath() + File.separator + "DalteTro" + File.separator + "StorageVIEW");

        try
        {
            // Raises the threshold of the Axis JavaUtils logger so that only SEVERE records from
            // it get through.
            java.util.logging.Logger.getLogger(JavaUtils.class.getName()).setLevel(Level.SEVERE);
        }
        catch (Exception e)
        {
            Logger.error(e);
        }

        Logger.info("Starting StorageVIEW service...");
        Logger.info("Build " + BUILD);

        // Only the first call creates the service; later calls just log the startup lines and
        // return without blocking.
        if (service == null)
        {
            service = new SVWinService();
            try
            {
                // waiting until main thread finishes, i.e. service.stop() called
                service.mainThread.join();
            }
            catch (InterruptedException e)
            {
                Logger.error(e);
            }
        }
    }

    public static void stop()
    {
        Logger.info("Stopping StorageVIEW service...");

        // Ends the polling loop; the start() call blocked in join() then returns once the thread
        // finishes its current tick.
        service.stopService();
    }

    private SVWinService()
    {
        dataDir = NativeAccessor.getCommonApplicationDataPath() + File.separator + "DalteTro" + File.separator + "StorageVIEW";
        Logger.info("Data dir: " + dataDir);

        // Settings must be loaded before the logging mode and the test load scale, since both read
        // them.
        loadSettings();
        Logger.setMode(isExtendedLoggingEnabled());
        setTestLoadScale();

        modelBuilder = new ModelBuilder(dataDir);

        mainThread = new Thread(new Runnable()
        {
            public void run()
            {
                while (!stop)
                {
                    boolean isConfigLoaded = true;
                    boolean isConfigChanged = false;

                    try
                    {
                        Configuration c = loadConfiguration();
                        // A freshly loaded configuration replaces the current one only when
                        // Configuration.same reports a difference, and that difference forces a
                        // full collection.
                        if (config == null || !Configuration.same(config, c))
                        {
                            config = c;
                            isConfigChanged = true;
                        }
                    }
                    catch (FileNotFoundException e)
                    {
                        isConfigLoaded = false;
                        Logger.info("Configuration file not found!");
                    }
                    catch (RuntimeException e)
                    {
                        // So does a malformed file, password or address: logged, and the loop
                        // goes on polling.
                        Logger.error(e);
                        isConfigLoaded = false;
                    }

                    // When loading fails, no collection runs and the previous configuration is
                    // kept; the thread just waits for the next tick.
                    if ( isConfigLoaded )
                    {
                        Calendar nextCollectTime = Calendar.getInstance();
                        // Threshold is now minus the period in milliseconds; with a 60000 period
                        // at 12:00:00 it is 11:59:00, so a last collection at 11:58:30 is due.
                        nextCollectTime.add(Calendar.MILLISECOND, -config.getCollectionPeriod());
                        if (lastCollectTime == null)
                        {
                            Logger.info("Last collect time: first Collect");
                        }
                        else
                        {
                            Logger.info("Last collect time: " + lastCollectTime.getTime().toString());
                        }

                        if (isConfigChanged || errorOccured || lastCollectTime == null || lastCollectTime.before(nextCollectTime))
                        {
                            // A full model is needed for a new configuration, after an error, or
                            // on the first run; periodic collections skip it.
                            boolean isWholeModelRequired = isConfigChanged || errorOccured || (lastCollectTime == null);

                            errorOccured = false;
                            try
                            {
                                // The result is only logged; collection goes ahead even when the
                                // host does not answer.
                                if ( ping() )
                                {
                                    Logger.info("Host " + config.getUrladress() + " is reachable");
                                }
                                else
                                {
                                    Logger.error("Host " + config.getUrladress() + " is unreachable");
                                }

                                // build model - load data from ESX host
                                Logger.info("Loading data...");
                                StorageViewData model;
                                if (isWholeModelRequired)
                                {
                                    // The collecting model is saved first, and the regular build
                                    // below then overwrites the same file.
                                    model = modelBuilder.buildCollectingModel(config);
                                    saveModel(model);
                                }
                                model = modelBuilder.build(config);
                                saveModel(model);
                                System.gc();
                            }
                            catch (AuthException e)
                            {
                                Logger.error("Authorization failed!");

                                errorOccured = true;
                                StorageViewData model = modelBuilder.buildError(config,
                                        "Can not connect to VMware vCenter or ESX host. Please check the entered address and credentials are correct.");
                                saveModel(model);
                            }
                            catch (AxisFault aF)
                            {
                                Logger.error(aF);
                                errorOccured = true;
                                // An AxisFault whose detail is an IOException gets a connection
                                // message naming the address; any other fault gets the generic
                                // message.
                                if(aF.detail instanceof IOException)
                                {
                                    StorageViewData model = modelBuilder.buildError(config, "Cannot connect to " + config.getUrladress());
                                    saveModel(model);
                                }
                                else
                                {
                                    StorageViewData model = modelBuilder.buildError(config, "Unexpected error in StorageVIEW Service!");
                                    saveModel(model);
                                }
                            }
                            catch (Exception e)
                            {
                                Logger.error(e);

                                errorOccured = true;
                                StorageViewData model = modelBuilder.buildError(config, "Unexpected error in StorageVIEW Service!");
                                saveModel(model);
                            }

                            // Stamped after success or failure alike, so the period restarts from
                            // this attempt.
                            lastCollectTime = Calendar.getInstance();
                        }
                    }

                    // wait on the service instance so that stopService() can wake this thread
                    synchronized (SVWinService.this)
                    {
                        try
                        {
                            SVWinService.this.wait(UPDATE_INTERVAL_MS);
                        }
                        catch (InterruptedException e)
                        {
                            // An interrupt ends the loop after this tick, just as stopService()
                            // does.
                            stop = true;
                        }
                    }
                }
            }
        }
        );

        mainThread.start();
    }

    private void stopService()
    {
        stop = true;
        // notify() must hold this monitor, the same one the loop waits on, or it throws
        // IllegalMonitorStateException.
        synchronized (this)
        {
            notify();
        }
    }

    /**
     * Without the file the settings stay empty, so every option falls back to its default; a read
     * error is logged and the defaults still apply.
     */
    private void loadSettings()
    {
        String settingsPath = dataDir + File.separator + "storageview.ini";
        File sf = new File(settingsPath);
        if ( !sf.exists() )
        {
            Logger.info("No settings file");
            return;
        }
        Logger.info("Reading settings from: " + settingsPath);
        try
        {
            try (FileInputStream in = new FileInputStream(sf))
            {
                settings.load(in);
            }
        }
        catch (Exception e)
        {
            Logger.error(e);
        }
    }

    private boolean isExtendedLoggingEnabled()
    {
        String v = settings.getProperty("logging.extended");
        if (v == null)
        {
            return false;
        }
        // Only the exact value "1" turns extended logging on; any other value or a missing key
        // leaves it off.
        return v.equals("1");
    }

    private void setTestLoadScale()
    {
        // Reset first so that an unparsable value such as "x" leaves the scale at 1 after the
        // error is logged.
        testLoadScale = 1;
        String v = settings.getProperty("testload.scale");
        if (v != null)
        {
            try
            {
                testLoadScale = Integer.parseInt(v);
            }
            catch (Exception e)
            {
                Logger.error(e);
            }
        }
        Logger.info("Test load scale set to " + testLoadScale);
    }

    /**
     * A missing file surfaces as FileNotFoundException for the loop to report; parse errors and an
     * empty address throw runtime exceptions instead.
     */
    private Configuration loadConfiguration() throws FileNotFoundException
    {
        String configPath = dataDir + File.separator + "StorageViewConfig.xml";
        Logger.info("Config path: " + configPath);

        FileInputStream fis = new FileInputStream(configPath);
        Configuration result;
        try
        {
            result = (Configuration) getXStream().fromXML(fis);
        }
        finally
        {
            try
            {
                fis.close();
            }
            catch (IOException e)
            {
                Logger.error(e);
            }
        }
        // The stored password is AES-encrypted, so it is decrypted once here and held in plain
        // form in the returned object.
        result.setPassword(CryptoUtils.decryptAES(result.getPassword()));
        if (result.getUrladress().charAt(result.getUrladress().length() - 1) == '/')
        {
            result.setUrladress(result.getUrladress().substring(0, result.getUrladress().length() - 1));
        }
        result.setUrladress(result.getUrladress().replace("http://", "https://") + "/sdk");

        return result;
    }

    private boolean ping()
    {
        String address = config.getUrladress().substring(8); // strip "https://" prefix and "/sdk" postfix
        String addressString = address.substring(0, address.length()-4);
        boolean reachable = false;
        try
        {
            reachable = InetAddress.getByName(addressString).isReachable(3000);
        }
        catch (Exception e)
        {
            reachable = false;
        }
        return reachable;
    }

    private void saveModel(StorageViewData model)
    {
        try
        {
            String path = dataDir + File.separator + "StorageView.dat";
            Logger.info("Saving data to: " + path);
            // Replaces the whole file on each save; an exception is only logged.
            try (FileOutputStream fos = new FileOutputStream(path))
            {
                getXStream().toXML(model, fos);
            }
        }
        catch (Exception e)
        {
            Logger.error(e);
        }
    }

    /**
     * Built lazily and reused; the security setup accepts only types under com.daltetro.storageview
     * when reading XML.
     */
    private XStream getXStream()
    {
        if (xStream == null)
        {
            xStream = new XStream(new DomDriver());
            XStream.setupDefaultSecurity(xStream);
            xStream.allowTypesByWildcard(new String[] { "com.daltetro.storageview.**" });
            xStream.alias("Host", Host.class);
            xStream.alias("Datastore", Datastore.class);
            xStream.alias("VirtualMachine", VirtualMachine.class);
            xStream.alias("HostDatastore", HostDatastore.class);
            xStream.alias("StorageViewData", StorageViewData.class);
            xStream.alias("ConfigOptions", Configuration.class);
        }
        return xStream;
    }

    /**
     * Reflects storageview.ini as read when the service was constructed.
     */
    public static int getTestLoadScale()
    {
        return testLoadScale;
    }

}
