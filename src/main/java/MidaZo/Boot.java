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
 * Boot is a thread which boots all clients which are registered as listeners to the specified event.
 */
public class Boot extends Thread {
	private static final Logger logger = MidaZoMain.getLogger();
	private String								eventName;
	private Vector<Client>						clients;
	private String								bootOS;
	private final int							updateRate;
	private long								waitTime;
	private Vector<String>						psBlacklist;
	private final GearmanJobServerConnection	gearmanConnection;
	private GearmanClient						gearmanClient;
	private volatile Boolean					finished;
	private volatile Boolean					error;

	/**
	 * Constructor for the Boot.
	 * @param eventName the name of the broadcasted event (filename of the corresponding event shell script)
	 * @param clients Vector of clients who are waiting for the event
	 * @param bootOS the OS which should be booted; only used to check the correct operating system after booting
	 * @param updateRate the update frequency of the boot thread
	 * @param waitTime the time in seconds to wait for a client to change its ping state
	 * @param psWhitelist not used
	 * @param psBlacklist a Vector of processes which show that a user is working on the client
	 * @param gearmanServerAddress the IP address of the gearman server
	 * @param gearmanServerPort the port of the gearman server
	 */
	public Boot(String eventName, Vector<Client> clients, String bootOS, int updateRate, long waitTime, Vector<String> psWhitelist, Vector<String> psBlacklist, String gearmanServerAddress, int gearmanServerPort) {
		this.eventName = eventName;
		this.clients = clients;
		this.bootOS = bootOS;
		// waitTime arrives in seconds and is stored in milliseconds to match Date.getTime().
		// Example: 60 becomes 60000.
		this.waitTime = waitTime * 1000;
		this.updateRate = updateRate;
		this.psBlacklist = psBlacklist;
		gearmanConnection = new GearmanNIOJobServerConnection(gearmanServerAddress, gearmanServerPort);
		gearmanClient = new GearmanClientImpl();
		gearmanClient.addJobServer(gearmanConnection);
		
		finished = false;
		error = false;
	}
	
	public void run() {
		workerLoop();
	}
	
	/**
	 * A loop wich controls the boot behaviour
	 */
	private void workerLoop() {
		// updateRate is in updates per second and must be positive, because zero throws
		// ArithmeticException here, before the loop and outside its try. Example: updateRate 4
		// gives a period of 250,000,000 ns.
		long updatePeriod = 1000000000/updateRate;
		Boolean run = true;
		while (run) {
			try {
				long beginTime = System.nanoTime();
				run = update();
				long timeTaken = System.nanoTime() - beginTime;
				// This converts the unused part of the period from nanoseconds to milliseconds for
				// sleep(). Example: a 250 ms period with a 40 ms update leaves 210 ms.
				long timeLeft = (updatePeriod - timeTaken)/1000000;
				
				// A floor of 10 ms keeps the thread from spinning when an update overruns its
				// period, since an overrun makes timeLeft negative.
				if(timeLeft < 10) {
					timeLeft = 10;
				}
				sleep(timeLeft);
			} catch(Exception e) {
				logger.error(e.toString());
				// The sleep above was skipped, so wait one period before the next update.
				LockSupport.parkNanos(updatePeriod);
			}
		}
		// finished is set only after the loop ends, so isFinished() and isFinishedWithErrors()
		// both return false while booting is in progress.
		finished = true;
		if(error) {
			logger.error("Booting of " + eventName + " failed");
		} else {
			logger.info("Booting of " + eventName + " finished");
		}
		gearmanClient.shutdown();
	}
	
	/**
	 * Checks the progress of every client and closes the booting when every client is finished.
	 * 
	 * @return true if booting can continue, false if all clients are finished
	 * @throws Exception
	 */
	private Boolean update() throws Exception {
		// Each client advances by at most one state per cycle. A submit state moves to its
		// matching CHECK_ state, and that state stays put until its job result arrives.
		for(Client client: clients) {
			switch(client.getState()) {
				case CLIENT_UNKNOWN: ping(client); break;
				case CHECK_PING_PROGRESS: checkPingProgress(client); break;
				case CHECK_WHO_PROGRESS: checkWhoProgress(client); break;
				case CHECK_WAKE_ON_LAN_PROGRESS: checkWakeOnLanProgress(client); break;
				case CHECK_CHECKOS_PROGRESS: checkCheckosProgress(client); break;
				case CHECK_PS_PROGRESS: checkPsProgress(client); break;
				case CHECK_PING_WOL_PROGRESS: checkPingWolProgress(client); break;
				case CHECK_RESTART_PROGRESS: checkRestartProgress(client); break;
				case CHECK_PING_RESTART_SHUTDOWN_PROGRESS: checkPingRestartShutdownProgress(client); break;
				case CHECK_PING_RESTART_BOOT_PROGRESS: checkPingRestartBootProgress(client); break;
				case CLIENT_IS_ALIVE: checkOS(client); break;
				// A blacklisted process was found, so the client is left untouched and counted as
				// an error rather than restarted.
				case USER_IS_WORKING: 
					logger.error(client.getIp() + " User has been working");
					client.setError("The user has been working.");
					client.setState(ClientState.BOOT_ERROR);
					break;
				case CLIENT_NOT_ALIVE: wakeOnLan(client); break;
				// The WoL deadline starts here, once. PING_WOL_AGAIN resubmits the ping without
				// resetting it, so all retries share one waitTime window.
				case MAGIC_PACKET_SENT: 
					client.addPingTime(ClientPingTime.WOL, new Date().getTime());
					pingWakeOnLan(client);
					break;
				case PING_WOL_AGAIN: pingWakeOnLan(client); break;
				case WRONG_OS: who(client); break;
				case A_USER_IS_LOGGED_IN: ps(client); break;
				case RESTART_CLIENT: restart(client); break;
				// This records the start of the shutdown window. Retries from
				// PING_RESTART_SHUTDOWN_AGAIN keep this timestamp.
				case RESTART_COMMAND_SENT: 
					client.addPingTime(ClientPingTime.RESTARTSHUTDOWN, new Date().getTime());
					pingRestartShutdown(client);
					break;
				case PING_RESTART_SHUTDOWN_AGAIN: pingRestartShutdown(client); break;
				// This records the start of the boot-up window once the client has been seen down.
				// It is separate from the shutdown window, so each phase gets the full waitTime.
				case CLIENT_IS_DOWN:
					client.addPingTime(ClientPingTime.RESTARTBOOT, new Date().getTime());
					pingRestartBoot(client);
					break;
				case PING_RESTART_BOOT_AGAIN: pingRestartBoot(client); break;
				case BOOT_SUCCESS: 
					// The isFinished() guard makes BOOT_SUCCESS and BOOT_ERROR log and finish only
					// once, although the state stays set on every later cycle.
					if(!client.isFinished()) {
						logger.info(client.getIp() + " Booting finished");
						client.finish();
					}
					break;
				case BOOT_ERROR:
					if(!client.isFinished()) {
						logger.error(client.getIp() + " Booting failed");
						client.finish();
						// error is never reset, so one failed client marks the whole event as
						// finished with errors.
						error = true;
					}					
					break;
				default: break;
			}
		}
		Boolean allFinished = clients.isEmpty();
		// allFinished becomes true only when every client reports finished. The first unfinished
		// client stops the scan.
		for(Client client: clients) {
			if(!client.isFinished()) { 
				allFinished = false; 
				break;
			} else { 
				allFinished = true; 
			}
		}
		if(allFinished) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Submits a ping job for the client.
	 * 
	 * @param client
	 */
	private void ping(Client client) {
		// Every ping stage uses the same job name, the IP bytes as payload and "ping" plus the
		// client id as unique id. Stages are told apart only by the state set next.
		GearmanJob job = GearmanJobImpl.createJob("ping", client.getIp().getBytes(), "ping" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_PING_PROGRESS);
		client.addJob(ClientJob.PINGJOB, job);
		logger.info("ping " + client.getIp());
	}
	
	/**
	 * Evaluates the result of the ping job once it is done.
	 * 
	 * @param client
	 * @throws Exception
	 * @throws IOException
	 */
	private void checkPingProgress(Client client) throws Exception, IOException {
		GearmanJob pingJob = client.getJob(ClientJob.PINGJOB);
		if(pingJob != null) {
			GearmanJobStatus jobStatus = gearmanClient.getJobStatus(pingJob);
			// The job is evaluated only after the server no longer knows it and the job reports
			// done. Until then the state is unchanged and the check repeats next cycle.
			if(!jobStatus.isKnown()){
				if(pingJob.isDone()) {
					GearmanJobResult pingJobRes = pingJob.get();
					String result = ByteUtils.fromUTF8Bytes(pingJobRes.getResults());
					// An empty result leaves the client in its CHECK_ state, so the same finished
					// job is read again on the next cycle.
					if(!result.isEmpty()) {
						// A result without an "err" key must contain "alive", or get() returns
						// null and toString() throws. The work loop then logs that exception.
						JSONObject resultObj = (JSONObject)JSONValue.parse(result);
						if(!resultObj.containsKey("err")) {
							String alive = resultObj.get("alive").toString();
							// An "alive" value other than "true" or "false" changes nothing, so
							// the check repeats.
							if(alive.equals("true")) {
								logger.info(client.getIp() + " alive");
								client.setState(ClientState.CLIENT_IS_ALIVE);
								client.removeJob(pingJob);
							} else if(alive.equals("false")) {
								logger.info(client.getIp() + " not alive");
								client.setState(ClientState.CLIENT_NOT_ALIVE);
								client.removeJob(pingJob);
							}
						} else {
							logger.error(client.getIp() + " Cannot send the ping message.");
							client.setError("Sending the ping message has been failed.");
							client.setState(ClientState.BOOT_ERROR);
							client.removeJob(pingJob);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Submits a ping job for the client after wake on LAN.
	 * 
	 * @param client
	 */
	private void pingWakeOnLan(Client client) {
		GearmanJob job = GearmanJobImpl.createJob("ping", client.getIp().getBytes(), "ping" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_PING_WOL_PROGRESS);
		client.addJob(ClientJob.PINGJOB, job);
		logger.info("ping " + client.getIp());
	}
	
	/**
	 * Evaluates the ping after wake on LAN; fails when the client is not alive within the wait time.
	 * 
	 * @param client
	 * @throws Exception
	 * @throws IOException
	 */
	private void checkPingWolProgress(Client client) throws Exception, IOException {
		GearmanJob pingJobWoL = client.getJob(ClientJob.PINGJOB);
		if(pingJobWoL != null) {
			Long currentTimestamp = new Date().getTime();
			// The deadline is the WoL timestamp plus waitTime. Example: a magic packet at t=1,000
			// ms with waitTime 60,000 ms fails on the first check after t=61,000 ms.
			Long expectedTimestamp = client.getPingTime(ClientPingTime.WOL) + waitTime;
			 
			// The timeout is tested before the job status, so an expired window fails the client
			// even if a ping result is still pending.
			if(expectedTimestamp >= currentTimestamp) {
				GearmanJobStatus jobStatus = gearmanClient.getJobStatus(pingJobWoL);
				if(!jobStatus.isKnown()) {
					if(pingJobWoL.isDone()) {
						GearmanJobResult pingJobRes = pingJobWoL.get();
						String result = ByteUtils.fromUTF8Bytes(pingJobRes.getResults());
						if(!result.isEmpty()) {
							JSONObject resultObj = (JSONObject)JSONValue.parse(result);
							if(!resultObj.containsKey("err")) {
								String alive = resultObj.get("alive").toString();
								if(alive.equals("true")) {
									logger.info(client.getIp() + " is alive after WoL");
									client.setState(ClientState.BOOT_SUCCESS);
									client.removeJob(pingJobWoL);
								} else if(alive.equals("false")) {
									logger.info("ping again " + client.getIp());
									// A client that is still down is pinged again on the next
									// cycle within the same WoL window.
									client.setState(ClientState.PING_WOL_AGAIN);
									client.removeJob(pingJobWoL);
								}
							} else {
								logger.error(client.getIp() + " Cannot send the ping after wake on LAN message.");
								client.setError("Sending the ping after wake on LAN message has been failed.");
								client.setState(ClientState.BOOT_ERROR);
								client.removeJob(pingJobWoL);
							}
						}
					}
				}
			} else {
				logger.error(client.getIp() + " is not alive after WoL");
				client.setError("The wake on LAN has been failed.");
				client.setState(ClientState.BOOT_ERROR);
				client.removeJob(pingJobWoL);
			}
		}
	}
	
	/**
	 * Submits a ping job to check whether the client has shut down for the restart.
	 * 
	 * @param client
	 */
	private void pingRestartShutdown(Client client) {
		GearmanJob job = GearmanJobImpl.createJob("ping", client.getIp().getBytes(), "ping" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_PING_RESTART_SHUTDOWN_PROGRESS);
		client.addJob(ClientJob.PINGJOB, job);
		logger.info("ping " + client.getIp());
	}
	
	/**
	 * Evaluates the ping after the restart command; fails when the client is not down within the wait time.
	 * 
	 * @param client
	 * @throws Exception
	 * @throws IOException
	 */
	private void checkPingRestartShutdownProgress(Client client) throws Exception, IOException {
		GearmanJob pingJobRestartShutdown = client.getJob(ClientJob.PINGJOB);
		if(pingJobRestartShutdown != null) {
			Long currentTimestamp = new Date().getTime();
			Long expectedTimestamp = client.getPingTime(ClientPingTime.RESTARTSHUTDOWN) + waitTime;
			// The window runs from the restart command. The client must stop answering pings
			// before waitTime expires.
			if(expectedTimestamp >= currentTimestamp) {
				GearmanJobStatus jobStatus = gearmanClient.getJobStatus(pingJobRestartShutdown);
				if(!jobStatus.isKnown()) {
					if(pingJobRestartShutdown.isDone()) {
						GearmanJobResult pingJobRestartRes = pingJobRestartShutdown.get();
						String result = ByteUtils.fromUTF8Bytes(pingJobRestartRes.getResults());
						if(!result.isEmpty()) {
							JSONObject resultObj = (JSONObject)JSONValue.parse(result);
							if(!resultObj.containsKey("err")) {
								String alive = resultObj.get("alive").toString();
								// Here "alive" means the shutdown has not happened yet, so the
								// ping is repeated.
								if(alive.equals("true")) {
									logger.info(client.getIp() + " is still alive");
									client.setState(ClientState.PING_RESTART_SHUTDOWN_AGAIN);
									client.removeJob(pingJobRestartShutdown);
								} else if(alive.equals("false")) {
									logger.info(client.getIp() + " is down");
									// Going down is the success path here. It leads to the boot-up
									// ping phase.
									client.setState(ClientState.CLIENT_IS_DOWN);
									client.removeJob(pingJobRestartShutdown);
								}
							} else {
								logger.error(client.getIp() + " Cannot send the ping after restart message.");
								client.setError("Sending the ping after restart message has been failed.");
								client.setState(ClientState.BOOT_ERROR);
								client.removeJob(pingJobRestartShutdown);
							}
						}
					}
				}
			} else {
				logger.error(client.getIp() + " shutdown failed");
				client.setError("The shutdown has been failed.");
				client.setState(ClientState.BOOT_ERROR);
				client.removeJob(pingJobRestartShutdown);
			}
		}
	}
	
	/**
	 * Submits a ping job to check whether the client has booted again after the restart.
	 * 
	 * @param client
	 */
	private void pingRestartBoot(Client client) {
		GearmanJob job = GearmanJobImpl.createJob("ping", client.getIp().getBytes(), "ping" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_PING_RESTART_BOOT_PROGRESS);
		client.addJob(ClientJob.PINGJOB, job);
		logger.info("ping " + client.getIp());
	}
	
	/**
	 * Evaluates the ping after the shutdown; fails when the client is not alive within the wait time.
	 * 
	 * @param client
	 * @throws Exception
	 * @throws IOException
	 */
	private void checkPingRestartBootProgress(Client client) throws Exception, IOException {
		GearmanJob pingJobRestartBoot = client.getJob(ClientJob.PINGJOB);
		if(pingJobRestartBoot != null) {
			Long currentTimestamp = new Date().getTime();
			Long expectedTimestamp = client.getPingTime(ClientPingTime.RESTARTBOOT) + waitTime;
			// The window runs from the moment the client was seen down, and the client must answer
			// pings again within waitTime.
			if(expectedTimestamp >= currentTimestamp) {
				GearmanJobStatus jobStatus = gearmanClient.getJobStatus(pingJobRestartBoot);
				if(!jobStatus.isKnown()) {
					if(pingJobRestartBoot.isDone()) {
						GearmanJobResult pingJobRestartRes = pingJobRestartBoot.get();
						String result = ByteUtils.fromUTF8Bytes(pingJobRestartRes.getResults());
						if(!result.isEmpty()) {
							JSONObject resultObj = (JSONObject)JSONValue.parse(result);
							if(!resultObj.containsKey("err")) {
								String alive = resultObj.get("alive").toString();
								if(alive.equals("true")) {
									logger.info(client.getIp() + " is alive after restart");
									client.setState(ClientState.BOOT_SUCCESS);
									client.removeJob(pingJobRestartBoot);
								} else if(alive.equals("false")) {
									logger.info("ping again " + client.getIp());
									client.setState(ClientState.PING_RESTART_BOOT_AGAIN);
									client.removeJob(pingJobRestartBoot);
								}
							} else {
								logger.error(client.getIp() + " Cannot send the ping after shutdown message.");
								client.setError("Sending the ping after shutdown message has been failed.");
								client.setState(ClientState.BOOT_ERROR);
							}
						}
					}
				}
			} else {
				logger.error(client.getIp() + " is not alive after reboot");
				client.setError("The reboot has been failed.");
				client.setState(ClientState.BOOT_ERROR);
				client.removeJob(pingJobRestartBoot);
			}
		}
	}
	
	/**
	 * Submits a wake on LAN job for the client's MAC address.
	 * 
	 * @param client
	 */
	private void wakeOnLan(Client client) {
		// Wake on LAN is addressed by MAC, not IP, because the client is not reachable while it is
		// off.
		GearmanJob job = GearmanJobImpl.createJob("wol", client.getMac().getBytes(), "wol" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_WAKE_ON_LAN_PROGRESS);
		client.addJob(ClientJob.WOLJOB, job);
		logger.info("wake on lan " + client.getMac());
	}
	
	/**
	 * Evaluates the result of the wake on LAN job once it is done.
	 * 
	 * @param client
	 * @throws Exception
	 * @throws IOException
	 */
	private void checkWakeOnLanProgress(Client client) throws Exception, IOException {
		GearmanJob wolJob = client.getJob(ClientJob.WOLJOB);
		if(wolJob != null) {
			GearmanJobStatus jobStatus = gearmanClient.getJobStatus(wolJob);
			if(!jobStatus.isKnown()) {
				if(wolJob.isDone()) {
					GearmanJobResult wolJobRes = wolJob.get();
					String result = ByteUtils.fromUTF8Bytes(wolJobRes.getResults());
					// Success is recognised only by this exact text from the wol worker. Any other
					// result, including an empty one, is treated as a failure.
					if(result.equals("Magic packet send.")) {
						logger.info(client.getMac() + " Magic packet sent.");
						client.setState(ClientState.MAGIC_PACKET_SENT);
						client.removeJob(wolJob);
					} else {
						logger.error(client.getIp() + " Cannot send magic packet.");
						client.setError("Sending the magic packet has been failed.");
						client.setState(ClientState.BOOT_ERROR);
						client.removeJob(wolJob);
					}
				}
			}
		}
	}
	
	/**
	 * Submits a job which asks the client for its running operating system.
	 * 
	 * @param client
	 */
	private void checkOS(Client client) {
		GearmanJob job = GearmanJobImpl.createJob("os", client.getIp().getBytes(), "os" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_CHECKOS_PROGRESS);
		client.addJob(ClientJob.OSJOB, job);
		logger.info("check OS " + client.getIp());
	}
	
	/**
	 * Compares the reported operating system with the one that should be booted.
	 * 
	 * @param client
	 * @throws Exception
	 * @throws IOException
	 */
	private void checkCheckosProgress(Client client) throws Exception, IOException {
		GearmanJob osJob = client.getJob(ClientJob.OSJOB);
		if(osJob != null) {
			GearmanJobStatus jobStatus = gearmanClient.getJobStatus(osJob);
			if(!jobStatus.isKnown()) {
				if(osJob.isDone()) {
					GearmanJobResult osJobRes = osJob.get();
					String result = ByteUtils.fromUTF8Bytes(osJobRes.getResults());
					if(!result.isEmpty()) {
						JSONObject resultObj = (JSONObject)JSONValue.parse(result);
						if(!resultObj.containsKey("err")) {
							String description = resultObj.get("Description").toString();
							// The "Description" value must equal bootOS exactly, with case and
							// whitespace counting.
							if(description.equals(bootOS)) {
								logger.info(client.getIp() + " right OS");
								client.setState(ClientState.BOOT_SUCCESS);
								client.removeJob(osJob);
							} else {
								logger.info(client.getIp() + " wrong OS");
								// With the wrong OS the client is not restarted directly. It first
								// goes through the who and ps checks for an active user.
								client.setState(ClientState.WRONG_OS);
								client.removeJob(osJob);
							}
						} else {
							logger.error(client.getIp() + " Cannot check os");
							client.setError("The check for correct operating system has been failed.");
							client.setState(ClientState.BOOT_ERROR);
							client.removeJob(osJob);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Submits a job which checks whether a user is logged in on the client.
	 * 
	 * @param client
	 */
	private void who(Client client) {
		GearmanJob job = GearmanJobImpl.createJob("who", client.getIp().getBytes(), "who" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_WHO_PROGRESS);
		client.addJob(ClientJob.WHOJOB, job);
		logger.info("who " + client.getIp());
	}
	
	/**
	 * Evaluates the result of the who job; in both cases the process list is checked next.
	 * 
	 * @param client
	 * @throws Exception
	 * @throws IOException
	 */
	private void checkWhoProgress(Client client) throws Exception, IOException {
		GearmanJob whoJob = client.getJob(ClientJob.WHOJOB);
		if(whoJob != null) {
			GearmanJobStatus jobStatus = gearmanClient.getJobStatus(whoJob);
			if(!jobStatus.isKnown()) {
				if(whoJob.isDone()) {
					GearmanJobResult whoJobRes = whoJob.get();
					String result = ByteUtils.fromUTF8Bytes(whoJobRes.getResults());
					if(!result.isEmpty()) {
						JSONObject resultObj = (JSONObject)JSONValue.parse(result);
						if(!resultObj.containsKey("err")) {
							String rawoutput = resultObj.get("rawoutput").toString();
							StringTokenizer tokenizer = new StringTokenizer(rawoutput, " ");
							// Only the first space-separated token of the raw who output is
							// examined. Empty output leaves user empty.
							String user = "";
							if(tokenizer.hasMoreTokens()) {
								user = tokenizer.nextToken();
							}
							// Both outcomes lead to the ps check, so the process list decides
							// whether the client may be restarted.
							if(user.isEmpty()) {
								logger.info(client.getIp() + " no user is logged in -CHECK PS-");
								client.setState(ClientState.A_USER_IS_LOGGED_IN);
								client.removeJob(whoJob);
							} else {
								logger.info(client.getIp() + " a user is logged in");
								client.setState(ClientState.A_USER_IS_LOGGED_IN);
								client.removeJob(whoJob);
							}
						} else {
							logger.error(client.getIp() + " Cannot check if a user is logged in.");
							client.setError("The check if a user is logged in has been failed.");
							client.setState(ClientState.BOOT_ERROR);
							client.removeJob(whoJob);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Submits a job which fetches the process list of the client.
	 * 
	 * @param client
	 */
	private void ps(Client client) {
		GearmanJob job = GearmanJobImpl.createJob("ps", client.getIp().getBytes(), "ps" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_PS_PROGRESS);
		client.addJob(ClientJob.PSJOB, job);
		logger.info("ps " + client.getIp());
	}
	
	/**
	 * Checks the process list against the blacklist; the client is only restarted if no blacklisted process runs.
	 * 
	 * @param client
	 * @throws Exception
	 * @throws IOException
	 */
	private void checkPsProgress(Client client) throws Exception, IOException {
		GearmanJob psJob = client.getJob(ClientJob.PSJOB);
		if(psJob != null) {
			GearmanJobStatus jobStatus = gearmanClient.getJobStatus(psJob);
			if(!jobStatus.isKnown()) {
				if(psJob.isDone()) {
					GearmanJobResult psJobRes = psJob.get();
					String result = ByteUtils.fromUTF8Bytes(psJobRes.getResults());
					if(!result.isEmpty()) {
						JSONObject resultObj = (JSONObject)JSONValue.parse(result);
						if(!resultObj.containsKey("err")) {
							JSONArray ps = (JSONArray)resultObj.get("ps");
							boolean blacklistFound = false;
							// An empty blacklist never matches, so every client that reaches this
							// point is restarted.
							for(String blackEntry: psBlacklist) {
								// Each blacklist entry is matched as a substring of the whole JSON
								// text of the process array, not per process. A match in any field
								// therefore counts.
								if(ps.toString().contains(blackEntry)) {
									blacklistFound = true;
									
								}
							}
							// A match leads to USER_IS_WORKING, which the next cycle turns into
							// BOOT_ERROR. No match leads to a restart.
							if(blacklistFound) {
								logger.info(client.getIp() + " is working");
								client.setState(ClientState.USER_IS_WORKING);
								client.removeJob(psJob);
							} else {
								client.setState(ClientState.RESTART_CLIENT);
								client.removeJob(psJob);
							}
						} else {
							logger.error(client.getIp() + " Cannot check if user is working.");
							client.setError("The check if a user is working has been failed.");
							client.setState(ClientState.BOOT_ERROR);
							client.removeJob(psJob);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Submits a restart job for the client.
	 * 
	 * @param client
	 */
	private void restart(Client client) {
		GearmanJob job = GearmanJobImpl.createJob("restart", client.getIp().getBytes(), "restart" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_RESTART_PROGRESS);
		client.addJob(ClientJob.RESTARTJOB, job);
		logger.info("restart " + client.getIp());
	}
	
	/**
	 * Evaluates the result of the restart job once it is done.
	 * 
	 * @param client
	 * @throws Exception
	 * @throws IOException
	 */
	private void checkRestartProgress(Client client) throws Exception, IOException {
		GearmanJob restartJob = client.getJob(ClientJob.RESTARTJOB);
		if(restartJob != null) {
			GearmanJobStatus jobStatus = gearmanClient.getJobStatus(restartJob);
			if(!jobStatus.isKnown()) {
				if(restartJob.isDone()) {
					GearmanJobResult restartJobRes = restartJob.get();
					String result = ByteUtils.fromUTF8Bytes(restartJobRes.getResults());
					if(!result.isEmpty()) {
						JSONObject resultObj = (JSONObject)JSONValue.parse(result);
						// Any result without an "err" key counts as the command being sent. The
						// shutdown and boot-up pings then verify the actual restart.
						if(!resultObj.containsKey("err")) {
							logger.info(client.getIp() + " Restart command sent");
							client.setState(ClientState.RESTART_COMMAND_SENT);
							client.removeJob(restartJob);
						} else {
							logger.error(client.getIp() + " Cannot send restart command");
							client.setError("Sending the restart command has been failed.");
							client.setState(ClientState.BOOT_ERROR);
							client.removeJob(restartJob);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the booting state
	 * 
	 * @return true if booting finished successfully, otherwise false
	 */
	public Boolean isFinished() {
		// This returns true only after the loop has ended with no client in BOOT_ERROR.
		if(finished && !error) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the booting state
	 * 
	 * @return true if booting finished with errors, otherwise false
	 */
	public Boolean isFinishedWithErrors() {
		// This returns true only after the loop has ended with at least one client in BOOT_ERROR.
		if(finished && error) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns all clients
	 * 
	 * @return the clients vector
	 */
	public Vector<Client> getClients() {
		return clients;
	}
	
	/**
	 * Returns the name of the event
	 * 
	 * @return the event name
	 */
	public String getEventName() {
		return this.eventName;
	}
}
