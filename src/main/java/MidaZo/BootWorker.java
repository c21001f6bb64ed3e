/*
 * Handles the "boot" Gearman function by turning the JSON payload into Client objects and reading
 * the server address, timing and process lists from the settings. It then starts a Boot thread and
 * replies at once. The thread is registered in StatusWorker.BOOTTHREADS under the event name, so
 * progress and the final outcome are read later through the status function rather than from this
 * job's result.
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
 * BootWorker.java
 * 
 * Purpose: Worker class for boot jobs, the twin of ShutdownWorker
 */

public class BootWorker extends AbstractGearmanFunction {

    // Logger
    private static final Logger logger = MidaZoMain.getLogger();

    @Override
    public String getName() {
        // The function name under which the job server routes jobs here; JobsTest submits to
        // "boot".
        return "boot";
    }

    @Override
    public GearmanJobResult executeFunction() {
        // The payload is a JSON object with "eventName", "bootOS" and a "clients" array.
        final String data = ByteUtils.fromUTF8Bytes((byte[]) this.data);

        // Keeps the order of the payload's "clients" array; an empty array leaves it empty, and
        // JobsTest expects such an event to finish as succeeded.
        Vector<Client> clients = new Vector<Client>();

        final JSONObject jsonObject = (JSONObject) JSONValue
                .parse(data);
        // The payload must carry "eventName" and "bootOS"; without them get returns null and
        // toString throws before any thread starts.
        final String event = jsonObject.get("eventName").toString();
        final String bootOS = jsonObject.get("bootOS").toString();
        final JSONArray jsonArray = (JSONArray) jsonObject.get("clients");

        for (Object clientObj : jsonArray) {
            final JSONObject clientJsonObj = (JSONObject) clientObj;

            // Each Client begins in CLIENT_UNKNOWN and shows this text until its first setState.
            final Client client = new Client(clientJsonObj,
                    "The boot process of the client has been started.");
            clients.add(client);
        }

        String gearmanServerHost = MidaZoMain.getApplication_ini()
                .getString("gearman.server.host");
        // The settings values are strings; a non-numeric port, waitTime or updateRate throws
        // NumberFormatException here.
        int gearmanServerPort = Integer.parseInt(MidaZoMain
                .getApplication_ini().getString("gearman.server.port"));
        long waitTime = Long.parseLong(MidaZoMain.getApplication_ini()
                .getString("gearman.worker.waitTime"));
        int updateRate = Integer.parseInt(MidaZoMain
                .getApplication_ini().getString("gearman.worker.updateRate"));
        String blacklist = MidaZoMain.getApplication_ini()
                .getString("gearman.worker.ps.blacklist");
        // StringTokenizer skips empty tokens, so "vlc,firefox" gives [vlc, firefox] and an empty
        // value gives an empty list.
        StringTokenizer blacklistTokenizer = new StringTokenizer(blacklist, ",");
        String whitelist = MidaZoMain.getApplication_ini()
                .getString("gearman.worker.ps.whitelist");
        StringTokenizer whitelistTokenizer = new StringTokenizer(whitelist, ",");

        Vector<String> psWhitelist = new Vector<String>();
        Vector<String> psBlacklist = new Vector<String>();
        while (whitelistTokenizer.hasMoreTokens()) {
            psWhitelist.add(whitelistTokenizer.nextToken());
        }

        while (blacklistTokenizer.hasMoreTokens()) {
            psBlacklist.add(blacklistTokenizer.nextToken());
        }

        // Start boot thread
        Boot boot = new Boot(event, clients, bootOS, updateRate, waitTime,
                psWhitelist, psBlacklist, gearmanServerHost, gearmanServerPort);

        // Registered before this job replies, so a status request sent after "Boot started" can
        // find the thread under the event name.
        StatusWorker.BOOTTHREADS.put(event, boot);
        boot.start();
        logger.info("Boot of " + event + " started");

        String Res = "Boot started";
        byte[] Warnings = new byte[0];
        byte[] Exceptions = new byte[0];
        int Numerator = 0;
        int Denominator = 0;
        // The job reports success as soon as the thread is started, with empty warnings and
        // exceptions and a 0/0 progress.
        GearmanJobResult gjr = new GearmanJobResultImpl(jobHandle, true,
                Res.getBytes(), Warnings, Exceptions, Numerator, Denominator);
        return gjr;
    }
}
