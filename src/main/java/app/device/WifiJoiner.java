/*
 * Starts a join to a named access point, and stops it.
 */
package app.device;

import android.content.Context;

public interface WifiJoiner {
    void start(Context context, String ssid, String password, SecurityType securityType, WifiJoinListener listener);
    void stop();
}
