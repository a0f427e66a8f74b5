/*
 * Returns a new, unconfigured WifiNetworkSpecifier builder on each call.
 */
package app.device;

import android.net.wifi.WifiNetworkSpecifier;

public abstract class WifiSpecifierFactory {

    public static WifiNetworkSpecifier.Builder newBuilder() {
        return new WifiNetworkSpecifier.Builder();
    }
}
