/*
 * Handles the Gearman function named shutdown. It turns the JSON job payload into a list of Client
 * objects and reads the server address, timing and process-list settings from the application
 * configuration. It then starts a Shutdown thread for the event. The job returns at once with a
 * success result, while the thread, stored first in StatusWorker.SHUTDOWNTHREADS under the event
 * name, carries out the shutdown.
 */
package MidaZo;

import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.gearman.client.GearmanJobResult;
import org.gearman.client.GearmanJobResultImpl;
import org.gearman.util.ByteUtils;
import org.gearman.worker.AbstractGearmanFunction;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * ShutdownWorker.java
 * 
 * Purpose: Worker class for shutdown jobs
 */

public class ShutdownWorker extends AbstractGearmanFunction {

    // Logger
    private static final Logger logger = MidaZoMain.getLogger();

    @Override
    public String getName() {
        return "shutdown";
    }

    @Override
    public GearmanJobResult executeFunction() {
        // Payload must be UTF-8 JSON with eventName and a clients array; each array element is
        // passed to the Client constructor.
        final String data = ByteUtils.fromUTF8Bytes((byte[]) this.data);

        Vector<Client> clients = new Vector<Client>();

        final JSONObject jsonObject = (JSONObject) JSONValue
                .parse(data);
        final String event = jsonObject.get("eventName").toString();
        final JSONArray jsonArray = (JSONArray) jsonObject.get("clients");

        for (Object clientObj : jsonArray) {
            final JSONObject clientJsonObj = (JSONObject) clientObj;

            // Create a Client object from the json representation
            final Client client = new Client(clientJsonObj,
                    "The shutdown process of the client has been started.");
            clients.add(client);
        }
        
        String gearmanServerHost = MidaZoMain.getApplication_ini()
                .getString("gearman.server.host");
        int gearmanServerPort = Integer.parseInt(MidaZoMain
                .getApplication_ini().getString("gearman.server.port"));
        // waitTime is read in seconds, which Shutdown converts to ms, and updateRate in ticks per
        // second, which must be positive.
        long waitTime = Long.parseLong(MidaZoMain.getApplication_ini()
                .getString("gearman.worker.waitTime"));
        int updateRate = Integer.parseInt(MidaZoMain
                .getApplication_ini().getString("gearman.worker.updateRate"));
        String blacklist = MidaZoMain.getApplication_ini()
                .getString("gearman.worker.ps.blacklist");
        // StringTokenizer skips empty fields and does not trim, so "a,,b" gives a and b, and "a,
        // b" gives a and " b"; a blank setting gives an empty list.
        StringTokenizer blacklistTokenizer = new StringTokenizer(blacklist, ",");
        String whitelist = MidaZoMain.getApplication_ini()
                .getString("gearman.worker.ps.whitelist");
        StringTokenizer whitelistTokenizer = new StringTokenizer(whitelist, ",");

        Vector<String> psWhitelist = new Vector<String>();
        Vector<String> psBlacklist = new Vector<String>();
        while (whitelistTokenizer.hasMoreTokens()) {
            final String whiteEntry = whitelistTokenizer.nextToken();
            psWhitelist.add(whiteEntry);
        }

        while (blacklistTokenizer.hasMoreTokens()) {
            final String blackEntry = blacklistTokenizer.nextToken();
            psBlacklist.add(blackEntry);
        }

        // Start shutdown thread
        Shutdown shutdown = new Shutdown(event, clients, updateRate, waitTime,
                psWhitelist, psBlacklist, gearmanServerHost, gearmanServerPort);

        // Registered before start(), so the entry exists as soon as the thread can run.
        StatusWorker.SHUTDOWNTHREADS.put(event, shutdown);
        shutdown.start();
        logger.info("Shutdown of " + event + " started");

        String Res = "Shutdown started";
        byte[] Warnings = new byte[0];
        byte[] Exceptions = new byte[0];
        int Numerator = 0;
        int Denominator = 0;
        // Success with empty warnings and exceptions and 0/0 progress; it reports only that the
        // thread was started, not the outcome of the shutdown.
        GearmanJobResult gjr = new GearmanJobResultImpl(jobHandle, true,
                Res.getBytes(), Warnings, Exceptions, Numerator, Denominator);
        return gjr;
    }
}
