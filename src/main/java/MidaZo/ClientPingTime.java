package MidaZo;

/**
 * The moments from which a client's wait windows are measured.
 */
public enum ClientPingTime {
    /**
     * Keys of Client's map; each holds the latest timestamp.
     */
    WOL,
    RESTARTSHUTDOWN,
    RESTARTBOOT,
    SHUTDOWN
}
