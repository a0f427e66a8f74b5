/*
 * Scans for an access point by SSID and tells a WifiScanListener which security setup to join
 * with, or that the scan failed. startScan checks its input, makes sure Wi-Fi is on, registers
 * ScanResultReceiver and starts a scan. Each scan-results broadcast goes to processScanResults on
 * the main thread, which finds the target, rescans a few times if it is absent and checks its
 * capabilities. When a scan cannot be started, the WPA/WPA2 setup is reported without scanning.
 * release() unregisters the receiver and drops the listener.
 */
package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.analytics.AnalyticsManager;
import app.logging.Logger;

import java.util.List;

public class WifiScanner {
    private BroadcastReceiver receiver;
    private Context context;
    private WifiScanListener listener;
    private String targetSsid;

    /**
     * processScanResults rescans while scanAttempts is at most 4, so up to five rescans follow the
     * first scan.
     */
    private final int MAX_SCAN_ATTEMPTS = 4;
    private int scanAttempts;

    /**
     * Substrings searched in ScanResult.capabilities: WPA2 is required, and SAE selects the WPA3
     * setup.
     */
    private final String WPA2_CAPABILITY = "WPA2";
    private final String SAE_CAPABILITY = "SAE";

    /**
     * Runs on the main thread for each scan-results broadcast. ScanResult.SSID is unquoted, so it
     * is compared with targetSsid exactly as passed to startScan.
     */
    private void processScanResults(final Context context) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            Logger.error("WiFiScanner", "wifi manager was null");
            if (listener != null) {
                listener.onScanFailed();
            }
           return;
        }

        List<ScanResult> scanResults = wifiManager.getScanResults();
        if (scanResults == null) {
            Logger.error("WiFiScanner", "scan result was null");
            if (listener != null) {
                listener.onScanFailed();
            }
            return;
        }

        ScanResult scanResult = null;
        for (int i = 0, size = scanResults.size(); i < size; i++) {
            ScanResult scannedAp = scanResults.get(i);

            if (targetSsid.equals(scannedAp.SSID)) {
                scanResult = scannedAp;
                break;
            } else {
                // Near-miss SSIDs with a fixed prefix are only logged.
                if (scannedAp.SSID.startsWith("iOS ")) {
                    Logger.warn("WiFiScanner", "Found an AP but its SSID did not match.");
                }
            }
        }

        boolean success = false;
        if (scanResult == null) {
            Logger.warn("WiFiScanner", "Did not find AP, will retry");

            // Example: attempts 0 to 4 each trigger a rescan whose results come back through the
            // receiver; at 5 the scan gives up.
            if (scanAttempts <= MAX_SCAN_ATTEMPTS) {
                scanAttempts++;
                wifiManager.startScan();
                return;
            } else {
                Logger.error("WiFiScanner", String.format("Did not find AP after %d attempts, will NOT retry", MAX_SCAN_ATTEMPTS));
            }
        } else if (!scanResult.capabilities.contains(WPA2_CAPABILITY)) {
            // A target without WPA2 in its capabilities is treated as a failed scan.
            Logger.error("WiFiScanner", "did not support wpa2");
        } else {
            Logger.info("WiFiScanner", String.format("Found AP and will attempt to join"));
            success = true;
        }

        if (success) {
            boolean supportsSAE = scanResult.capabilities.contains(SAE_CAPABILITY);
            // SAE in the capabilities selects WPA2_PSK_WPA3_SAE; otherwise WPA_PSK_WPA2_PSK is
            // used.
            SecurityType securityType = supportsSAE ? SecurityType.WPA2_PSK_WPA3_SAE : SecurityType.WPA_PSK_WPA2_PSK;

            if (listener != null) {
               AnalyticsManager.setAppVersion("com.apple.movetoios.ap.found");
               listener.onApFound(securityType);
            }
        } else {
            if (listener != null) {
                listener.onScanFailed();
            }
        }
    }

    /**
     * Unregisters only when both context and receiver are set, so a second call, or one before
     * startScan, changes nothing.
     */
    public void release() {
        if (context != null && receiver != null) {
            context.unregisterReceiver(receiver);
        }

        context = null;
        receiver = null;
        listener = null;
    }

    /**
     * A null context or a blank SSID fails at once without storing anything. Below API 29 Wi-Fi is
     * switched on here; from API 29 it must already be on.
     */
    public void startScan(Context context, String ssid, final WifiScanListener listener) {
        if (context == null) {
            Logger.error("WiFiScanner", "could not continue to scan access points with no context.");
            if (listener != null) {
                listener.onScanFailed();
            }
            return;
        }

        if (ssid == null || ssid.trim().equals("")) {
            Logger.error("WiFiScanner", "could not continue to scan access points with no ssid.");
            if (listener != null) {
                listener.onScanFailed();
            }
            return;
        }

        this.context = context;
        this.targetSsid = ssid;
        this.listener = listener;
        this.scanAttempts = 0;

        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            Logger.error("WiFiScanner", "wifi manager was null");
            if (this.listener != null) {
                this.listener.onScanFailed();
            }
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            wifiManager.setWifiEnabled(true);
        } else {
            boolean enabled = wifiManager.isWifiEnabled();
            if (!enabled) {
                Logger.error("WiFiScanner", "wifi is turned off");
                if (this.listener != null) {
                    this.listener.onScanFailed();
                }
                return;
            }
        }

        // Registered before the scan starts, so the results broadcast cannot arrive before the
        // receiver exists.
        receiver = new ScanResultReceiver();
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        Logger.info("WiFiScanner", "will start scan");

        boolean scanStarted = false;

        // If startScan throws, scanning is skipped and WPA/WPA2 is reported right away.
        // scanStarted is set so the block below does not report it a second time.
        try {
            scanStarted = wifiManager.startScan();
        } catch (Exception e) {
            Logger.warn("WiFiScanner", "The system does not provide WiFi scanning which is deprecated and will retry with WiFiSpecifier.");
            AnalyticsManager.setAppVersion("com.apple.movetoios.ap.scan.skipped");
            scanStarted = true;
            if (this.listener != null) {
                this.listener.onApFound(SecurityType.WPA_PSK_WPA2_PSK);
            }
        }

        // the scan could not be started; skip scanning and go on with psk
        if (!scanStarted) {
            AnalyticsManager.setAppVersion("com.apple.movetoios.ap.scan.skipped");

            SecurityType securityType = SecurityType.WPA_PSK_WPA2_PSK;
            if (this.listener != null) {
                this.listener.onApFound(securityType);
            }
        }
    }

    private class ScanResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            // Results are processed on the main thread through its Looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    processScanResults(context);
                }
            });
        }
    }
}
