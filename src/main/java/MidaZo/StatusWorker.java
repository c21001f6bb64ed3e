/*
 * Answers Gearman "status" jobs by reporting the progress of boot or shutdown processes held in
 * two static maps keyed by event name. The JSON payload gives a "type" and a list of "events".
 * Each event is looked up in the map for that type and reported as succeeded, failed (with
 * per-client errors), not finished (with per-client states) or not found. Finished and failed
 * entries are removed from their map, so a final result is reported once. The collected results
 * are sent back as a JSON object in a successful job result.
 */
package MidaZo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.gearman.client.GearmanJobResult;
import org.gearman.client.GearmanJobResultImpl;
import org.gearman.util.ByteUtils;
import org.gearman.worker.AbstractGearmanFunction;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class StatusWorker extends AbstractGearmanFunction {
    /**
     * Static, so every instance of this worker reads and removes from the same map; entries are
     * removed here once their process reports finished or failed.
     */
    static HashMap<String, Boot> BOOTTHREADS = new HashMap<String, Boot>();
    static HashMap<String, Shutdown> SHUTDOWNTHREADS = new HashMap<String, Shutdown>();

    @Override
    public String getName() {
        // Name under which this function answers jobs; clients must submit to "status".
        return "status";
    }

    @Override
    @SuppressWarnings("unchecked")
    public GearmanJobResult executeFunction() {
        // The payload is read as UTF-8 JSON of the form {"type":"boot","events":["e1","e2"]}.
        String data = ByteUtils.fromUTF8Bytes((byte[]) this.data);
        Vector<String> events = new Vector<String>();

        JSONObject jsonObject = (JSONObject) JSONValue.parse(data);
        // A payload without "type" makes get return null, and toString then throws; a type other
        // than "boot" or "shutdown" leaves the result empty and returns "{}".
        String type = jsonObject.get("type").toString();
        JSONArray jsonArray = (JSONArray) jsonObject.get("events");

        // Duplicates are kept; for ["e1","e1"] with a finished boot, the first pass removes e1,
        // the second reports "not founded" and overwrites the first entry in the result map.
        for (Object eventObj : jsonArray) {
            String event = eventObj.toString();
            events.add(event);
        }

        // Insertion order is kept, so the JSON output lists events in request order.
        LinkedHashMap<String, LinkedHashMap<String, Object>> res = new LinkedHashMap<String, LinkedHashMap<String, Object>>();
        if (type.equals("boot")) {
            for (String event : events) {
                LinkedHashMap<String, Object> content = new LinkedHashMap<String, Object>();
                // The lookup runs before the key check; boot is null for an unknown event but is
                // only used inside the branch.
                Boot boot = BOOTTHREADS.get(event);
                if (BOOTTHREADS.containsKey(event)) {
                    Vector<Client> clients = boot.getClients();
                    // isFinished is checked first, so a process reporting both finished and
                    // finished with errors is reported as succeeded.
                    if (boot.isFinished()) {
                        content.put("result shortcut", "succeeded");
                        content.put("result text", "Booting of " + event
                                + " has been finished!");

                        res.put(event, content);
                        // Removing the entry means later status requests for this event get "not
                        // founded".
                        BOOTTHREADS.remove(event);
                        boot = null;
                    } else if (boot.isFinishedWithErrors()) {
                        content.put("result shortcut", "failed");
                        content.put("result text", "Booting of "
                                + event
                                + " has not been finished, due to errors!");

                        LinkedHashMap<String, String> clientErrors = new LinkedHashMap<String, String>();
                        for (Client client : clients) {
                            // Only clients with a non-empty error text appear, keyed by their id
                            // as a string; a failed process with no such clients gives an empty
                            // "clients errors" object.
                            if (!client.getError().isEmpty()) {
                                clientErrors.put(Integer.toString(client.getId()), client.getError());
                            }
                        }

                        content.put("clients errors", clientErrors);
                        res.put(event, content);

                        BOOTTHREADS.remove(event);
                        boot = null;
                    } else {
                        content.put("result shortcut", "not finished");
                        content.put("result text",
                                "Booting of " + event
                                + " has not yet been finished!");
                        // Unlike the failure case, every client is listed with its current state
                        // text.
                        LinkedHashMap<String, String> clientStatus = new LinkedHashMap<String, String>();
                        for (Client client : clients) {
                            clientStatus.put(Integer.toString(client.getId()),
                                    client.getStateText());
                        }
                        content.put("clients states", clientStatus);
                        res.put(event, content);
                    }
                } else {
                    // Also reached for an event whose process already reported its final result.
                    content.put("result shortcut", "not founded");
                    content.put("result text",
                            "The Boot process for the event has not been found.");
                    res.put(event, content);
                }
            }
        } else if (type.equals("shutdown")) {
            for (String event : events) {
                LinkedHashMap<String, Object> content = new LinkedHashMap<String, Object>();
                // Same checks and removal rules as the boot branch, applied to the shutdown map.
                if (SHUTDOWNTHREADS.containsKey(event)) {
                    Shutdown shutdown = SHUTDOWNTHREADS.get(event);
                    Vector<Client> clients = shutdown.getClients();
                    if (shutdown.isFinished()) {
                        content.put("result shortcut", "succeeded");
                        content.put("result text", "Shutdown of " + event
                                + " has been finished!");

                        res.put(event, content);
                        SHUTDOWNTHREADS.remove(event);
                        shutdown = null;
                    } else if (shutdown.isFinishedWithErrors()) {
                        content.put("result shortcut", "failed");
                        content.put("result text", "Shutdown of "
                                + event
                                + " has not been finished, due to errors!");

                        LinkedHashMap<String, String> clientErrors = new LinkedHashMap<String, String>();
                        for (Client client : clients) {
                            if (!client.getError().isEmpty()) {
                                clientErrors.put(Integer.toString(client.getId()), client.getError());
                            }
                        }

                        content.put("clients errors", clientErrors);
                        res.put(event, content);

                        SHUTDOWNTHREADS.remove(event);
                        shutdown = null;
                    } else {
                        content.put("result shortcut", "not finished");
                        content.put("result text",
                                "Shutdown of " + event
                                + " has not yet been finished!");
                        LinkedHashMap<String, String> clientStatus = new LinkedHashMap<String, String>();
                        for (Client client : clients) {
                            clientStatus.put(Integer.toString(client.getId()),
                                    client.getStateText());
                        }
                        content.put("clients states", clientStatus);
                        res.put(event, content);
                    }
                } else {
                    content.put("result shortcut", "not founded");
                    content.put("result text",
                            "The Shutdown process for the event has not been found.");
                    res.put(event, content);
                }
            }
        }

        // Nested maps serialize as nested JSON objects, e.g. {"e1":{"result
        // shortcut":"succeeded","result text":"..."}}.
        String jsonResult = JSONValue.toJSONString(res);
        byte[] warnings = new byte[0];
        byte[] exceptions = new byte[0];
        // Zero numerator and denominator carry no progress fraction.
        int numerator = 0;
        int denominator = 0;

        // The job is always marked successful; a failed boot or shutdown is reported only inside
        // the JSON data.
        GearmanJobResult gjr = new GearmanJobResultImpl(this.jobHandle, true,
                ByteUtils.toUTF8Bytes(jsonResult), warnings, exceptions, numerator,
                denominator);

        return gjr;
    }

}
