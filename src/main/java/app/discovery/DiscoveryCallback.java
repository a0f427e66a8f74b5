/*
 * Receives discovery results: start or fatal failures, and HTTP or HTTPS services found or lost at
 * an address and port.
 */
package app.discovery;

import java.net.InetAddress;

public interface DiscoveryCallback {

    public void onFatalError();
    public void onDiscoveryFailed();
    public void onHttpServiceFound(InetAddress address, int port);
    public void onHttpsServiceFound(InetAddress address, int port);
    public void onHttpServiceLost(InetAddress address, int port);
    public void onHttpsServiceLost(InetAddress address, int port);

}
