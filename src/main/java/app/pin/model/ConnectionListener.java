package app.pin.model;

/**
 * Connection outcome callbacks: connected, disconnected, or failed.
 */
public interface ConnectionListener {
    void onConnect();

    void onDisconnect();

    void onError();
}
