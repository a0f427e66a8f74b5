package app.migration2;

/// Callback interface for status responses.
public interface StatusListener {
    /**
     * Receives a parsed status whose fields may be null when the payload lacked them.
     */
    void onStatusReceived(DeviceStatus status);
}
