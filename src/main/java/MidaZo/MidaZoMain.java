package MidaZo;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.INIConfiguration;
import org.apache.log4j.Logger;
import org.gearman.common.GearmanNIOJobServerConnection;
import org.gearman.worker.GearmanWorker;
import org.gearman.worker.GearmanWorkerImpl;

/**
 * MidaZoMain.java
 *
 * Purpose: Start of the back end. Loads the settings and registers the boot, shutdown and status
 * functions with the Gearman job server.
 */
public class MidaZoMain {

    // Logger shared by the workers and their threads
    private static final Logger logger = Logger.getLogger(MidaZoMain.class);
    // Settings; the section [gearman] with server.host gives the key "gearman.server.host"
    private static INIConfiguration application_ini;

    public static Logger getLogger() {
        return logger;
    }

    public static INIConfiguration getApplication_ini() {
        return application_ini;
    }

    /**
     * @param args the path of the settings file; application.ini if none is given
     */
    public static void main(String[] args) throws ConfigurationException {
        INIConfiguration ini = new INIConfiguration();
        // The process lists stay whole; ShutdownWorker and BootWorker split them on commas.
        ini.setDelimiterParsingDisabled(true);
        // A relative path resolves against the working directory.
        ini.load(args.length > 0 ? args[0] : "application.ini");
        // Set before the worker starts, because the workers read it while they execute jobs.
        application_ini = ini;

        String host = ini.getString("gearman.server.host");
        // A missing key gives null, which makes parseInt throw NumberFormatException.
        int port = Integer.parseInt(ini.getString("gearman.server.port"));
        GearmanWorker worker = new GearmanWorkerImpl();
        worker.addServer(new GearmanNIOJobServerConnection(host, port));
        worker.registerFunction(BootWorker.class);
        worker.registerFunction(ShutdownWorker.class);
        worker.registerFunction(StatusWorker.class);
        logger.info("Working for the job server " + host + ":" + port);
        // Blocks this thread and takes jobs for as long as the process runs.
        worker.work();
    }
}
