package MidaZo;

import java.util.HashMap;

import org.gearman.client.GearmanJob;
import org.json.simple.JSONObject;

/**
 * A client machine of an event, with its state, its running jobs and its wait windows.
 */
public class Client {
    private final int id;
    private final String ip;
    private final String mac;
    private ClientState state;
    private String stateText;
    private String error;
    private boolean finished;
    private final HashMap<ClientJob, GearmanJob> jobs = new HashMap<ClientJob, GearmanJob>();
    private final HashMap<ClientPingTime, Long> pingTimes = new HashMap<ClientPingTime, Long>();

    /**
     * Constructor for the Client.
     * @param client one object of the payload's "clients" array, with "id", "ip" and "mac"
     * @param stateText the state text until the first state change
     */
    public Client(JSONObject client, String stateText) {
        // json-simple reads whole numbers as Long, hence the cast to Number. A quoted id throws
        // ClassCastException, and a missing ip or mac throws NullPointerException.
        this.id = ((Number) client.get("id")).intValue();
        this.ip = client.get("ip").toString();
        this.mac = client.get("mac").toString();
        this.state = ClientState.CLIENT_UNKNOWN;
        this.stateText = stateText;
        this.error = "";
        this.finished = false;
    }

    public int getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    public ClientState getState() {
        return state;
    }

    public void setState(ClientState state) {
        this.state = state;
        // From the first state change on, the text is the enum name and the constructor's text is
        // gone.
        this.stateText = state.name();
    }

    public String getStateText() {
        return stateText;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void addJob(ClientJob kind, GearmanJob job) {
        // Holds one job per kind; adding a second one of the same kind replaces the first.
        jobs.put(kind, job);
    }

    public GearmanJob getJob(ClientJob kind) {
        return jobs.get(kind);
    }

    public void removeJob(GearmanJob job) {
        // Removes only the first entry holding this job.
        jobs.values().remove(job);
    }

    public void addPingTime(ClientPingTime kind, long timestamp) {
        pingTimes.put(kind, timestamp);
    }

    public Long getPingTime(ClientPingTime kind) {
        // null for a moment that was never recorded.
        return pingTimes.get(kind);
    }

    public void finish() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }
}
