/*
 * Answers Wi-Fi questions using the system WifiManager and logs each intermediate result; every
 * check returns false when the manager is missing or Wi-Fi is switched off.
 */
package app.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.logging.Logger;

public class WifiUtils {

    public static boolean is24GHzConnected(final Context context) {
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        boolean is24GHz = false;
        if (wifiManager != null) {
            final boolean wifiEnabled = wifiManager.isWifiEnabled();
            Logger.debug("wifi", "did determine whether Wi-Fi is enabled or not. enabled=" + wifiEnabled);
            if (wifiEnabled) {
                // Connection info is only read once Wi-Fi is known to be enabled, and a null
                // result leaves the answer false.
                final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                if (connectionInfo != null) {
                    final int frequency = connectionInfo.getFrequency();
                    // Frequency is in MHz and both bounds are exclusive, so a 2412 channel gives
                    // true and a 5180 channel gives false.
                    is24GHz = (frequency > 2400 && frequency < 2500);
                    Logger.debug("wifi", "did determine whether Wi-Fi operates 2.4GHz or not. 2.4GHz=" + is24GHz + ", frequency=" + frequency);
                }
            }
        }
        return is24GHz;
    }

    public static boolean is5GHzSupported(final Context context) {
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        if (wifiManager != null) {
            final boolean wifiEnabled = wifiManager.isWifiEnabled();
            Logger.debug("wifi", "did determine whether Wi-Fi is enabled or not. enabled=" + wifiEnabled);
            if (wifiEnabled) {
                // Reports whether the hardware supports the band, not which band is in use, and
                // only while Wi-Fi is enabled.
                final boolean is5GHzBandSupported = wifiManager.is5GHzBandSupported();
                Logger.debug("wifi", "did determine whether 5GHz band is supported or not. supported=" + is5GHzBandSupported);
                return is5GHzBandSupported;
            }
        }
        return false;
    }

    /**
     * Unlike the two static checks above, this is an instance method. A network id of -1 means the
     * device is not associated with any network, so the result is false.
     */
    public boolean isWifiConnected(final Context context) {
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        return wifiManager != null && wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo().getNetworkId() != -1;
    }
}
