package MidaZo;

/**
 * The kinds of Gearman job a client can have running, one of each at a time.
 */
public enum ClientJob {
    /**
     * Keys of Client's job map, hence one per kind.
     */
    PINGJOB,
    WOLJOB,
    OSJOB,
    WHOJOB,
    PSJOB,
    RESTARTJOB,
    SHUTDOWNJOB
}
