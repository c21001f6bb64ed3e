/*
 * Shuts down a group of clients on its own thread by polling. Each tick moves every client one
 * step through a state machine that submits Gearman jobs (ping, who, ps, doShutdown) and later
 * reads their JSON replies. A client that is not alive at the first ping counts as done. An alive
 * client is checked with who and ps, and is failed if a process matches a blacklist entry.
 * Otherwise it gets the shutdown command and is pinged again until it stops answering or waitTime
 * runs out. Per-client state and pending jobs live on each Client, and the finished and error
 * flags report the outcome once every client has finished.
 */
package MidaZo;

import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.locks.LockSupport;

import org.apache.log4j.Logger;
import org.gearman.client.GearmanClient;
import org.gearman.client.GearmanClientImpl;
import org.gearman.client.GearmanJob;
import org.gearman.client.GearmanJobImpl;
import org.gearman.client.GearmanJobResult;
import org.gearman.client.GearmanJobStatus;
import org.gearman.common.GearmanJobServerConnection;
import org.gearman.common.GearmanNIOJobServerConnection;
import org.gearman.util.ByteUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Shutdown.java
 *
 * Purpose: The shutdown job
 */

public class Shutdown extends Thread {

    // Logger
    private static final Logger logger = MidaZoMain.getLogger();
    // Event name
    private String eventName;
    // Vector of clients
    private Vector<Client> clients;
    // Update rate of the job per second
    private final int updateRate;
    // Wait time to ping the client after shutdown
    private long waitTime;
    // The blacklist of the control system
    private Vector<String> psBlacklist;

    // Gearman service connection
    private final GearmanJobServerConnection gearmanConnection;
    // Gearman service
    private GearmanClient gearmanClient;

    /**
     * Written only by the worker thread and volatile so that other threads calling isFinished or
     * isFinishedWithErrors see the change; set once the loop in workerLoop ends.
     */
    private volatile Boolean finished;
    /**
     * Set to true when any client is finished in SHUTDOWN_ERROR and never reset, so one failed
     * client marks the whole event as failed.
     */
    private volatile Boolean error;

    /**
     * Constructor
     * 
     * @param eventName
     * @param clients
     * @param updateRate
     * @param waitTime
     * @param psWhitelist
     * @param psBlacklist
     * @param gearmanServerAddress
     * @param gearmanServerPort
     */
    public Shutdown(String eventName, Vector<Client> clients,
            int updateRate, long waitTime,
            Vector<String> psWhitelist, Vector<String> psBlacklist,
            String gearmanServerAddress, int gearmanServerPort) {
        // Only stores values and prepares the Gearman client; no job is submitted until the thread
        // is started.
        this.eventName = eventName;
        this.clients = clients;
        this.updateRate = updateRate;
        // waitTime arrives in seconds and is kept in milliseconds to compare with Date timestamps,
        // e.g. 60 becomes 60000.
        this.waitTime = waitTime * 1000;
        this.psBlacklist = psBlacklist;

        // Establish gearman service connection
        gearmanConnection = new GearmanNIOJobServerConnection(gearmanServerAddress,
                gearmanServerPort);
        // Create Gearman connection Client
        gearmanClient = new GearmanClientImpl();
        // Set Gearman connection Client
        gearmanClient.addJobServer(gearmanConnection);

        finished = false;
        error = false;

    }

    /**
     * Start worker thread
     */
    @Override
    public void run() {
        // All polling, and the closing of the Gearman client, happens on this thread.
        workerLoop();
    }

    /**
     * Runs the update at the configured rate until all clients are finished.
     */
    private void workerLoop() {
        // Integer division, so updateRate must be positive: zero throws ArithmeticException before
        // the loop starts. With updateRate 4 the period is 250000000 ns.
        final long updatePeriod = 1000000000 / updateRate; // in nanoseconds
        Boolean run = true;
        while (run) {
            try {
                long beginTime = System.nanoTime();

                // update() returns false only when every client is finished, which ends the loop.
                run = update();

                long timeTaken = System.nanoTime() - beginTime;
                // Remainder of the period in ms, e.g. a 30 ms update in a 250 ms period leaves 220
                // ms; an update slower than the period gives a small or negative value, which is
                // raised to 10 ms below.
                long timeLeft = (updatePeriod - timeTaken) / 1000000; // in
                                                                      // milliseconds
                if (timeLeft < 10) {
                    timeLeft = 10; // Always sleep, at least 10 ms
                }

                // Sleep
                sleep(timeLeft);
            } catch (Exception e) {
                // An exception thrown by update() is only logged and the loop keeps running, so
                // one bad reply does not stop the other clients. The run flag keeps its previous
                // value, and the loop waits one period, as the sleep above was skipped.
                logger.error(e.toString());
                LockSupport.parkNanos(updatePeriod);
            }
        }

        // Set only after the last update, so isFinished and isFinishedWithErrors both stay false
        // while any client is still in progress.
        finished = true;

        if (error) {
            logger.error("Shutdown of " + eventName + " failed");
        } else {
            logger.info("Shutdown of " + eventName + " finished");
        }
        // Closes the Gearman client after the final tick; no job is polled after this.
        gearmanClient.shutdown();
    }

    /**
     * Update method
     * 
     * @return false once all clients are finished, true otherwise
     * @throws Exception
     */
    private Boolean update() throws Exception {
        // Advance each client according to its state
        for (Client client : clients) {
            // State is read once per client per tick, so a client advances at most one step each
            // tick even when a check method changes its state.
            final ClientState state = client.getState();

            switch (state) {
                case CLIENT_UNKNOWN:
                    // Submit methods switch to a CHECK_ state at once; the check methods leave the
                    // state unchanged until the job's reply has arrived, so the same check repeats
                    // on later ticks.
                    ping(client);
                    break;
                case CHECK_PING_PROGRESS:
                    checkPingProgress(client);
                    break;
                case CHECK_WHO_PROGRESS:
                    checkWhoProgress(client);
                    break;
                case CHECK_SHUTDOWN_PROGRESS:
                    checkShutdownProgress(client);
                    break;
                case CHECK_PING_SHUTDOWN_PROGRESS:
                    checkPingShutdownProgress(client);
                    break;
                case CHECK_PS_PROGRESS:
                    checkPsProgress(client);
                    break;
                case CLIENT_IS_ALIVE:
                    who(client);
                    break;
                case SHUTDOWN_CLIENT:
                    doShutdown(client);
                    break;
                case SHUTDOWN_COMMAND_SENT:
                    // Records when the shutdown command was confirmed. checkPingShutdownProgress
                    // measures waitTime from this moment, and re-pings in PING_SHUTDOWN_AGAIN keep
                    // this timestamp.
                    client.addPingTime(ClientPingTime.SHUTDOWN, new Date().getTime());
                    pingShutdown(client);
                    break;
                case PING_SHUTDOWN_AGAIN:
                    pingShutdown(client);
                    break;
                case USER_IS_LOGGED_IN:
                    ps(client);
                    break;
                case USER_IS_WORKING:
                    // Reached from checkPsProgress when a blacklisted process is found; the client
                    // is marked failed and is finished on the next tick by the SHUTDOWN_ERROR
                    // case.
                    logger.error(client.getIp() + " User has been working");
                    client.setError("The user has been working.");
                    client.setState(ClientState.SHUTDOWN_ERROR);
                    break;
                case SHUTDOWN_SUCCESS:
                    // Terminal state: the isFinished guard makes finish() and the log run once,
                    // although the state is visited on every later tick.
                    if (!client.isFinished()) {
                        logger.info(client.getIp() + " Shutdown finished");
                        client.finish();
                    }
                    break;
                case SHUTDOWN_ERROR:
                    if (!client.isFinished()) {
                        logger.error(client.getIp() + " Shutdown failed");
                        client.finish();
                        // Only place where the thread-wide error flag is set.
                        error = true;
                    }
                    break;
            }

        }

        // An empty client list is finished at once.
        boolean allFinished = clients.isEmpty();
        // Stops at the first unfinished client; allFinished ends true only if every client is
        // finished.
        for (Client client : clients) {
            if (!client.isFinished()) {
                allFinished = false;
                break;
            }
            allFinished = true;
        }
        if (allFinished) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Check if client is reachable
     * 
     * @param client
     */
    private void ping(Client client) {

        // Sends the client's IP as the job payload; checkPingProgress reads the reply later
        // through the PINGJOB entry on the client.
        GearmanJob job = GearmanJobImpl.createJob("ping",
                client.getIp().getBytes(), "ping" + client.getId());
        gearmanClient.submit(job);
        client.setState(ClientState.CHECK_PING_PROGRESS);
        client.addJob(ClientJob.PINGJOB, job);
        logger.info("ping " + client.getIp());
    }

    /**
     * Check ping return code
     * 
     * @param client
     * @throws Exception
     * @throws IOException
     */
    private void checkPingProgress(Client client) throws Exception, IOException {
        // Null when no ping job is registered, in which case nothing happens this tick.
        GearmanJob pingJob = client.getJob(ClientJob.PINGJOB);

        if (pingJob != null) {
            GearmanJobStatus jobStatus = gearmanClient.getJobStatus(pingJob);

            // The reply is read only once the server no longer reports the job and the job is done
            // locally; otherwise the state stays CHECK_PING_PROGRESS and is polled again next
            // tick.
            if (!jobStatus.isKnown() && pingJob.isDone()) {
                GearmanJobResult pingJobRes = pingJob.get();
                String result = ByteUtils.fromUTF8Bytes(pingJobRes
                        .getResults());

                // An empty reply also leaves the state unchanged, so the same finished job is read
                // again on the next tick.
                if (!result.isEmpty()) {
                    JSONObject resultObj = (JSONObject) JSONValue
                            .parse(result);

                    // A reply with an err key fails the client; otherwise the reply must carry
                    // alive, compared as the text true or false.
                    if (!resultObj.containsKey("err")) {
                        String alive = resultObj.get("alive").toString();

                        // Any other alive value leaves the state unchanged.
                        if (alive.equals("true")) {
                            logger.info(client.getIp() + " alive");
                            client.setState(ClientState.CLIENT_IS_ALIVE);
                            client.removeJob(pingJob);
                        } else if (alive.equals("false")) {
                            logger.info(client.getIp() + " not alive");
                            // A client that is already unreachable at the first ping counts as
                            // shut down, skipping who, ps and the shutdown command.
                            client.setState(ClientState.SHUTDOWN_SUCCESS);
                            client.removeJob(pingJob);
                        }
                    } else {
                        logger.error(client.getIp()
                                + " Cannot send the ping message.");
                        client.setError("Sending the ping message has been failed.");
                        client.setState(ClientState.SHUTDOWN_ERROR);
                        client.removeJob(pingJob);
                    }
                }
            }
        }
    }

    /**
     * Send who command to check active user
     * 
     * @param client
     */
    private void who(Client client) {

        // Asks the client who is logged in; checkWhoProgress reads the answer.
        GearmanJob job = GearmanJobImpl.createJob("who",
                client.getIp().getBytes(), "who" + client.getId());
        gearmanClient.submit(job);
        client.setState(ClientState.CHECK_WHO_PROGRESS);
        client.addJob(ClientJob.WHOJOB, job);
        logger.info("who " + client.getIp());
    }

    /**
     * Check who progress
     * 
     * @param client
     * @throws Exception
     * @throws IOException
     */
    private void checkWhoProgress(Client client) throws Exception, IOException {
        GearmanJob whoJob = client.getJob(ClientJob.WHOJOB);

        if (whoJob != null) {
            GearmanJobStatus jobStatus = gearmanClient.getJobStatus(whoJob);

            // Same readiness test and empty-reply handling as checkPingProgress.
            if (!jobStatus.isKnown() && whoJob.isDone()) {
                GearmanJobResult whoJobRes = whoJob.get();
                String result = ByteUtils.fromUTF8Bytes(whoJobRes.getResults());

                if (!result.isEmpty()) {
                    JSONObject resultObj = (JSONObject) JSONValue
                            .parse(result);

                    if (!resultObj.containsKey("err")) {
                        // The first space-separated token of rawoutput is taken as the user; e.g.
                        // a rawoutput of "root tty1" gives root, and blank output gives an empty
                        // string.
                        String rawoutput = resultObj.get("rawoutput").toString();

                        StringTokenizer tokenizer = new StringTokenizer(
                                rawoutput, " ");
                        String user = "";

                        if (tokenizer.hasMoreTokens()) {
                            user = tokenizer.nextToken();
                        }

                        // Both branches set USER_IS_LOGGED_IN, so the ps check runs whether or not
                        // a user token was found; only the log line differs.
                        if (user.isEmpty()) {
                            logger.info(client.getIp()
                                    + " no user is logged in -CHECK PS-");
                            client.setState(ClientState.USER_IS_LOGGED_IN);
                            client.removeJob(whoJob);
                        } else {
                            logger.info(client.getIp() + " a user is logged in");
                            client.setState(ClientState.USER_IS_LOGGED_IN);
                            client.removeJob(whoJob);
                        }
                    } else {
                        logger.error(client.getIp()
                                + " Cannot check if a user is logged in.");
                        client.setError("The check if a user is logged in has been failed.");
                        client.setState(ClientState.SHUTDOWN_ERROR);
                        client.removeJob(whoJob);
                    }
                }
            }
        }
    }

    /**
     * Send shutdown command to client
     * 
     * @param client
     */
    private void doShutdown(Client client) {

        // Sends the shutdown command with the client's IP; checkShutdownProgress waits for the
        // job's reply.
        GearmanJob job = GearmanJobImpl.createJob("doShutdown",
                client.getIp().getBytes(), "doShutdown" + client.getId());
        gearmanClient.submit(job);
        client.setState(ClientState.CHECK_SHUTDOWN_PROGRESS);
        client.addJob(ClientJob.SHUTDOWNJOB, job);
        logger.info("doShutdown " + client.getIp());
    }

    /**
     * Check shutdown progress
     * 
     * @param client
     * @throws Exception
     * @throws IOException
     */
    private void checkShutdownProgress(Client client) throws Exception,
    IOException {
        GearmanJob doShutdownJob = client.getJob(ClientJob.SHUTDOWNJOB);

        if (doShutdownJob != null) {
            GearmanJobStatus jobStatus = gearmanClient
                    .getJobStatus(doShutdownJob);

            if (!jobStatus.isKnown() && doShutdownJob.isDone()) {
                GearmanJobResult doShutdownJobRes = doShutdownJob.get();
                String result = ByteUtils.fromUTF8Bytes(doShutdownJobRes.getResults());

                if (!result.isEmpty()) {
                    JSONObject resultObj = (JSONObject) JSONValue
                            .parse(result);

                    // Any reply without err counts as confirmation, and its other content is not
                    // inspected; update() then records the shutdown time in the
                    // SHUTDOWN_COMMAND_SENT case.
                    if (!resultObj.containsKey("err")) {
                        logger.info(client.getIp() + " Shutdown command sent");
                        client.setState(ClientState.SHUTDOWN_COMMAND_SENT);
                        client.removeJob(doShutdownJob);
                    } else {
                        logger.error(client.getIp()
                                + " Cannot send shutdown command");
                        client.setError("Sending the shutdown command has been failed.");
                        client.setState(ClientState.SHUTDOWN_ERROR);
                        client.removeJob(doShutdownJob);
                    }
                }
            }
        }
    }

    /**
     * Check if the client is still alive after sending the shutdown command
     * 
     * @param client
     */
    private void pingShutdown(Client client) {
        // Uses the same ping function and job id form as ping(), but moves to
        // CHECK_PING_SHUTDOWN_PROGRESS so the reply is judged against the shutdown deadline.
        GearmanJob job = GearmanJobImpl.createJob("ping",
                client.getIp().getBytes(),
                "ping" + client.getId());
        gearmanClient.submit(job);
        client.setState(ClientState.CHECK_PING_SHUTDOWN_PROGRESS);
        client.addJob(ClientJob.PINGJOB, job);
        logger.info("ping " + client.getIp());
    }

    /**
     * Check the result of ping after shutdown if the client is still alive
     * 
     * @param client
     * @throws Exception
     * @throws IOException
     */
    private void checkPingShutdownProgress(Client client) throws Exception,
    IOException {
        GearmanJob pingJobShutdown = client.getJob(ClientJob.PINGJOB);

        if (pingJobShutdown != null) {
            Long currentTimestamp = new Date().getTime();
            // Deadline is the confirmed shutdown time plus waitTime ms; e.g. confirmed at 1000000
            // with waitTime 60000, checks up to 1060000 read replies and a check at 1060001 fails
            // the client.
            Long expectedTimestamp = client.getPingTime(ClientPingTime.SHUTDOWN)
                    + waitTime;

            // The deadline is tested before the reply, so a reply that arrives after the deadline
            // is never read.
            if (expectedTimestamp >= currentTimestamp) {

                GearmanJobStatus jobStatus = gearmanClient
                        .getJobStatus(pingJobShutdown);

                if (!jobStatus.isKnown() && pingJobShutdown.isDone()) {
                    GearmanJobResult pingJobRes = pingJobShutdown.get();
                    String result = ByteUtils.fromUTF8Bytes(pingJobRes
                            .getResults());

                    if (!result.isEmpty()) {
                        JSONObject resultObj = (JSONObject) JSONValue
                                .parse(result);

                        if (!resultObj.containsKey("err")) {
                            String alive = resultObj.get("alive").toString();

                            // false means the client went down; true starts another ping round
                            // through PING_SHUTDOWN_AGAIN.
                            if (alive.equals("false")) {
                                logger.info(client.getIp()
                                        + " is not alive anymore");
                                client.setState(ClientState.SHUTDOWN_SUCCESS);
                                client.removeJob(pingJobShutdown);
                            } else if (alive.equals("true")) {
                                logger.info(client.getIp()
                                        + " is still alive after shutdown command");
                                // The answered job is not removed here; on the next tick
                                // pingShutdown registers a new job under PINGJOB.
                                client.setState(ClientState.PING_SHUTDOWN_AGAIN);
                            }
                        } else {
                            logger.error(client.getIp()
                                    + " Cannot send the ping after shutdown message.");
                            client.setError("Sending the ping after shutdown message has been failed.");
                            client.setState(ClientState.SHUTDOWN_ERROR);
                            client.removeJob(pingJobShutdown);
                        }
                    }
                }
            } else {
                // Past the deadline the client fails whether or not a ping is still pending.
                logger.error(client.getIp() + " is alive after shutdown");
                client.setError("Client is still alive after shutdown.");
                client.setState(ClientState.SHUTDOWN_ERROR);
                client.removeJob(pingJobShutdown);
            }
        }
    }

    /**
     * Send ps command to check processes and if a blacklist command is active
     * 
     * @param client
     */
    private void ps(Client client) {
        // Requests the client's process list for checkPsProgress.
        GearmanJob job = GearmanJobImpl.createJob("ps",
                client.getIp().getBytes(), "ps" + client.getId());
        gearmanClient.submit(job);
        client.setState(ClientState.CHECK_PS_PROGRESS);
        client.addJob(ClientJob.PSJOB, job);
        logger.info("ps " + client.getIp());
    }

    /**
     * Check progress of the ps command
     * 
     * @param client
     * @throws Exception
     * @throws IOException
     */
    private void checkPsProgress(Client client) throws Exception, IOException {
        GearmanJob psJob = client.getJob(ClientJob.PSJOB);

        if (psJob != null) {
            GearmanJobStatus jobStatus = gearmanClient.getJobStatus(psJob);

            if (!jobStatus.isKnown() && psJob.isDone()) {
                GearmanJobResult psJobRes = psJob.get();
                String result = ByteUtils.fromUTF8Bytes(psJobRes.getResults());

                if (!result.isEmpty()) {
                    JSONObject resultObj = (JSONObject) JSONValue
                            .parse(result);

                    if (!resultObj.containsKey("err")) {
                        // The ps array is matched through its JSON text, not element by element.
                        final JSONArray ps = (JSONArray) resultObj.get("ps");

                        boolean blacklistFound = false;
                        // Substring test over the whole text, so an entry matches any process text
                        // that contains it, e.g. entry vi matches vim; with an empty blacklist no
                        // client is ever stopped here.
                        for (String blackEntry : psBlacklist) {
                            if (ps.toString().contains(blackEntry)) {
                                blacklistFound = true;
                            }
                        }

                        // A match sends the client to USER_IS_WORKING, which update() turns into
                        // an error, and no shutdown command is sent.
                        if (blacklistFound) {
                            client.setState(ClientState.USER_IS_WORKING);
                            client.removeJob(psJob);
                        } else {
                            logger.info(client.getIp() + " is not working");
                            // Only path that leads to the shutdown command.
                            client.setState(ClientState.SHUTDOWN_CLIENT);
                            client.removeJob(psJob);
                        }
                    } else {
                        logger.error(client.getIp()
                                + " Cannot check if user is working.");
                        client.setError("The check if a user is working has been failed.");
                        client.setState(ClientState.SHUTDOWN_ERROR);
                        client.removeJob(psJob);
                    }
                }
            }
        }
    }

    /**
     * True only after the loop has ended with no failed client; false while the thread is running.
     */
    public Boolean isFinished() {
        if (finished && !error) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only after the loop has ended and at least one client finished in SHUTDOWN_ERROR;
     * together with isFinished this tells running, succeeded and failed apart.
     */
    public Boolean isFinishedWithErrors() {
        if (finished && error) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the vector the thread is updating, so callers see client states as they change.
     */
    public Vector<Client> getClients() {
        return clients;
    }

    public String getEventName() {
        return eventName;
    }
}
