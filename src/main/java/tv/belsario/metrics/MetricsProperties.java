package tv.belsario.metrics;

/**
 * Property names of the SDK's metric events.
 */
public class MetricsProperties {

    /**
     * The sender's details, under these names in a sync message's remoteinfo.
     */
    public enum Key {
        /**
         * The JSON keys are the constant names as toString() returns them, e.g.
         * "REMOTE_DEVICE_ID".
         */
        REMOTE_FRIENDLY_NAME,
        REMOTE_DEVICE_ID,
        REMOTE_DEVICE_TYPE,
        REMOTE_NETWORK_SESSION_ID
    }
}
