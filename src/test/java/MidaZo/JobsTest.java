/*
 * End-to-end tests for the boot, shutdown and status functions. A gearmand process listens on a
 * free port, and MidaZoMain runs on a daemon thread with a temporary settings file pointing at
 * that port. A shared GearmanClient submits the jobs. Before each test a bash script is started
 * with a fresh state directory; after each test it is killed and awaited. The helpers build JSON
 * payloads by concatenation and block on each job's result. They also poll status until an event
 * leaves "not finished", and the assertions compare result shortcuts and the per-client error map.
 */
package MidaZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.gearman.client.GearmanClient;
import org.gearman.client.GearmanClientImpl;
import org.gearman.client.GearmanJob;
import org.gearman.client.GearmanJobImpl;
import org.gearman.common.GearmanNIOJobServerConnection;
import org.gearman.util.ByteUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The three jobs through the program as it starts itself: MidaZoMain against a gearmand of its
 * own and the stand-in workers of stubs/clients.sh, laid afresh from stubs/clients.tsv for each
 * test. Clients 1 to 4 are that table's machines: up with the boot OS, down, up with another OS,
 * and up with a blacklisted process; client 9 is not in the table.
 */
public class JobsTest {
    /**
     * Sent as "bootOS" in every boot payload; after a boot, client 3's os answer must carry this
     * description.
     */
    private static final String BOOT_OS = "Ubuntu 22.04";
    /**
     * Compared as text with the serialized "clients errors", so the wording and key order must
     * match exactly.
     */
    private static final String WORKING_AND_UNKNOWN =
            "{\"4\":\"The user has been working.\",\"9\":\"Sending the ping message has been failed.\"}";
    private static Process gearmand;
    private static GearmanClient client;
    private static int port;
    private Process standIn;

    @BeforeClass
    public static void startProgram() throws Exception {
        // Port 0 lets the operating system choose a free port; the socket is closed again so
        // gearmand can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        gearmand = new ProcessBuilder("gearmand", "-L", "localhost", "-p", "" + port,
                "--log-file", "none", "--pid-file", "none").inheritIO().start();
        // Retries the connection 100 ms apart; on the 101st failure, after about 10 s, the
        // IOException is rethrown.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                break;
            } catch (java.io.IOException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
        File ini = File.createTempFile("test", ".ini");
        ini.deleteOnExit();
        // firefox is not the first entry, so the list must reach BootWorker whole
        Files.write(ini.toPath(), Arrays.asList("[gearman]", "server.host = localhost",
                "server.port = " + port, "worker.waitTime = 5", "worker.updateRate = 10",
                "worker.ps.blacklist = vlc,firefox", "worker.ps.whitelist ="));
        // main blocks in worker.work(), so it gets its own thread; as a daemon it does not keep
        // the JVM alive after the tests.
        Thread program = new Thread(() -> {
            try {
                MidaZoMain.main(new String[] {ini.getPath()});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        program.setDaemon(true);
        program.start();
        client = new GearmanClientImpl();
        client.addJobServer(new GearmanNIOJobServerConnection("localhost", port));
    }

    @AfterClass
    public static void stopProgram() {
        gearmand.destroy();
    }

    @Before
    public void startStandIn() throws Exception {
        ProcessBuilder builder = new ProcessBuilder("bash", "stubs/clients.sh", "localhost", "" + port);
        // A new temporary directory per test keeps one test's machine state from leaking into the
        // next.
        builder.environment().put("CLIENTS_STATE", Files.createTempDirectory("clients").toString());
        standIn = builder.inheritIO().start();
    }

    @After
    public void stopStandIn() throws Exception {
        standIn.destroy();
        // Waiting for the exit ensures the old process is gone before the next test starts
        // another.
        standIn.waitFor();
    }

    private static String submit(String function, String data) throws Exception {
        GearmanJob job = GearmanJobImpl.createJob(function, ByteUtils.toUTF8Bytes(data), null);
        client.submit(job);
        // get() blocks until the worker replies; the result bytes are decoded as UTF-8.
        return ByteUtils.fromUTF8Bytes(job.get().getResults());
    }

    /** One object of "clients"; id 1 to 4 is 127.0.0.11 to .14, 9 is 127.0.0.19. */
    private static String client(int id) {
        return client(id, "02:00:00:00:00:1" + id);
    }

    private static String client(int id, String mac) {
        return "{\"id\":" + id + ",\"ip\":\"127.0.0.1" + id + "\",\"mac\":\"" + mac + "\"}";
    }

    private static String boot(String event, String... clients) throws Exception {
        return submit("boot", "{\"eventName\":\"" + event + "\",\"bootOS\":\"" + BOOT_OS
                + "\",\"clients\":[" + String.join(",", clients) + "]}");
    }

    private static String shutdown(String event, String... clients) throws Exception {
        return submit("shutdown", "{\"eventName\":\"" + event + "\",\"clients\":["
                + String.join(",", clients) + "]}");
    }

    private static JSONObject status(String type, String event) throws Exception {
        // The reply is a JSON object keyed by event name; only the asked event's entry is
        // returned.
        String answer = submit("status", "{\"type\":\"" + type + "\",\"events\":[\"" + event + "\"]}");
        return (JSONObject) ((JSONObject) JSONValue.parse(answer)).get(event);
    }

    /** Polls "status" until the event is no longer "not finished". */
    private static JSONObject end(String type, String event) throws Exception {
        // At most 100 polls 200 ms apart, so an event gets about 20 s to finish.
        for (int i = 0; i < 100; i++) {
            JSONObject answer = status(type, event);
            if (!"not finished".equals(answer.get("result shortcut"))) {
                return answer;
            }
            Thread.sleep(200);
        }
        throw new AssertionError(event + " did not finish");
    }

    private static void assertFailed(String errors, JSONObject answer) {
        assertEquals("failed", answer.get("result shortcut"));
        assertEquals(errors, JSONValue.toJSONString(answer.get("clients errors")));
    }

    private static String ask(String function, int id) throws Exception {
        return submit(function, "127.0.0.1" + id);
    }

    @Test
    public void bootFailsForTheWorkingAndTheUnknownClientOnly() throws Exception {
        // The boot reply comes back before any client is handled; the outcome is read through
        // status.
        assertEquals("Boot started", boot("lab", client(1), client(2), client(3), client(4), client(9)));
        assertFailed(WORKING_AND_UNKNOWN, end("boot", "lab"));
        assertEquals("{\"alive\":true}", ask("ping", 2));
        // Client 3 was up with another OS, so after the boot it must report the boot OS.
        assertEquals("{\"Description\":\"" + BOOT_OS + "\"}", ask("os", 3));

        // Without clients 4 and 9 the same kind of event succeeds.
        boot("good", client(1), client(2), client(3));
        assertEquals("succeeded", end("boot", "good").get("result shortcut"));
    }

    @Test
    public void shutdownFailsForTheWorkingAndTheUnknownClientOnly() throws Exception {
        // client 2 is down already
        assertEquals("Shutdown started", shutdown("lab", client(1), client(2), client(3), client(4), client(9)));
        assertFailed(WORKING_AND_UNKNOWN, end("shutdown", "lab"));
        assertEquals("{\"alive\":false}", ask("ping", 1));
        assertEquals("{\"alive\":false}", ask("ping", 3));
        // Client 4 is left running because of its blacklisted process.
        assertEquals("{\"alive\":true}", ask("ping", 4));

        shutdown("good", client(1), client(2), client(3));
        assertEquals("succeeded", end("shutdown", "good").get("result shortcut"));
    }

    @Test
    public void statusFollowsAnEventUntilItIsReported() throws Exception {
        // An event that was never started is answered as "not founded".
        assertEquals("not founded", status("boot", "unknown").get("result shortcut"));

        boot("running", client(1), client(3));
        JSONObject running = status("boot", "running");
        assertEquals("not finished", running.get("result shortcut"));
        // Client ids come back as string keys.
        assertEquals(new HashSet<>(Arrays.asList("1", "3")), ((Map<?, ?>) running.get("clients states")).keySet());

        assertEquals("succeeded", end("boot", "running").get("result shortcut"));
        // Once its end has been reported, the event is no longer found.
        assertEquals("not founded", status("boot", "running").get("result shortcut"));
    }

    @Test
    public void eventWithoutClientsIsFinishedAtOnce() throws Exception {
        // No varargs give "clients":[], an event with nothing to do.
        boot("empty");
        assertEquals("succeeded", end("boot", "empty").get("result shortcut"));
        shutdown("empty");
        assertEquals("succeeded", end("shutdown", "empty").get("result shortcut"));
    }

    @Test
    public void statusAnswersInUtf8() throws Exception {
        // The test JVM runs with the US-ASCII platform charset of LANG=C (pom.xml).
        assertTrue(submit("status", "{\"type\":\"boot\",\"events\":[\"Pr\u00fcfung\"]}").contains("\"Pr\u00fcfung\""));
    }

    @Test
    public void wakeOnLanFailsForAMacOfNoMachine() throws Exception {
        // Client 2 is down and this MAC matches no machine, so the wake-up cannot bring it up.
        boot("wol", client(2, "02:00:00:00:00:99"));
        assertFailed("{\"2\":\"Sending the magic packet has been failed.\"}", end("boot", "wol"));
    }

    @Test
    public void aReplyThatCannotBeReadIsTriedAgainAtTheUpdateRate() throws Exception {
        // in place of the stand-in, a ping worker whose answer has no "alive"
        stopStandIn();
        // A gearman command-line worker answers every ping with "{}".
        standIn = new ProcessBuilder("gearman", "-w", "-h", "localhost", "-p", "" + port,
                "-f", "ping", "--", "printf", "{}").inheritIO().start();
        StringWriter log = new StringWriter();
        // Collects the log output of all loggers while the two events run.
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getRootLogger().addAppender(appender);
        // Clients 7 and 8 each start one thread, one for boot and one for shutdown.
        boot("unreadable", client(7));
        shutdown("unreadable", client(8));
        Thread.sleep(2000);
        // split gives occurrences plus one; 2 threads at 10 retries a second for 2 s give about
        // 40, well under 100.
        Logger.getRootLogger().removeAppender(appender);
        // two threads at 10 updates a second
        assertTrue(log.toString().split("NullPointerException").length < 100);
    }
}
