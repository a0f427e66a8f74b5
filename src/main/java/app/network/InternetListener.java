package app.network;

/**
 * Told by NetworkBinder what became of its request for a Wi-Fi network with internet: at most one
 * of these calls arrives per request.
 */
public interface InternetListener {
    void onAvailable();

    void onUnavailable();

    void onLost();
}
