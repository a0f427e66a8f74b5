/*
 * Receives a scan's failure or the security type to join with.
 */
package app.device;

public interface WifiScanListener {
    void onScanFailed();
    void onApFound(SecurityType securityType);
}
