/*
 * Callbacks that report a join as connected, disconnected or lost.
 */
package app.device;

public interface WifiJoinListener {
    void onConnected();
    void onDisconnected();
    void onLost();
}
