/*
 * Joins the device to a named access point and reports the outcome to a WifiJoinListener. start()
 * fills a queue of security setups and runs startJoin on a single-thread scheduled executor.
 * connect() adds or reuses a saved configuration, switches to it and schedules
 * checkConnectionStatus. That check repeats every 100 ms and then succeeds, reconnects, moves to
 * the next security setup or gives up. On success it either reports at once or registers a network
 * callback that binds the process to the Wi-Fi network when it appears. stop() queues
 * disconnectAndReset, which unbinds, returns to the earlier network and clears all state.
 */
package app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.analytics.AnalyticsManager;
import app.device2.DeviceInfo;
import app.logging.Logger;

import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WifiAutoConnectManager implements WifiJoiner {

    /**
     * Tracks the last network callback event so repeated events of one kind act once. startJoin
     * and disconnectAndReset reset it to NONE.
     */
    private enum NetworkState { NONE, AVAILABLE, LOST, UNAVAILABLE }
    private WifiNetworkCallback networkCallback;
    private NetworkState networkState;

    /**
     * Outcome of one status check. checkConnectionStatus moves the value forward as each test
     * passes, so the value left names the first test that failed; NO_ERROR means the target SSID
     * is joined.
     */
    private enum ConnectionError {
        UNKNOWN, SYSTEM_ERROR, WIFI_INFO_NOT_FOUND, NETWORK_STATE_NOT_COMPLETLED, NO_IP, WIFI_STATE_NOT_COMPLETLED, JOINED_WRONG_SSID, NO_ERROR
    }

    /**
     * Network id meaning none. WifiManager.addNetwork also returns -1 when it fails, so both cases
     * share this check.
     */
    private final int NO_NETWORK_ID = -1;

    /**
     * joinRetries counts checks that found another SSID joined. It is incremented before the
     * compare, so the tenth such check gives up after nine reconnect attempts.
     */
    private final int MAX_JOIN_RETRIES = 10;
    private int joinRetries;

    /**
     * At one check per RETRY_DELAY_MS, 200 incomplete-state checks take roughly 20 seconds before
     * the next security setup is tried.
     */
    private final int MAX_STATE_CHECKS = 200;
    private int incompleteStateCount;

    /**
     * Cap for all other errors: 100 checks at 100 ms is roughly 10 seconds. Reaching either cap
     * ends the current security setup.
     */
    private final int MAX_ERROR_CHECKS = 100;
    private int otherErrorCount;

    /**
     * Security setups not yet tried, polled in FIFO order when a cap is reached. When it is empty,
     * the next exhaustion ends the join with onLost.
     */
    private Queue securityQueue;

    /**
     * Lower-cased brands for which, on API 24 and 25 only, a successful check reports onConnected
     * directly instead of registering the network callback.
     */
    private Set bindingVendors;
    private String deviceManufacturer;

    /**
     * Delay between status checks.
     */
    private final int RETRY_DELAY_MS = 100;
    /**
     * Single worker thread: startJoin, every status check and disconnectAndReset run on it one at
     * a time, so none of them overlap.
     */
    private ScheduledExecutorService executor;

    /**
     * SSID joined before this attempt, as WifiInfo reports it; reconnectPrevious uses it to return
     * to that network.
     */
    private String currentSsid;

    /**
     * Quoted SSID and password of the current attempt, kept so retries and security switches can
     * call connect again.
     */
    private String targetSsid;
    private String targetPassword;
    private SecurityType securityType;

    private Context context;
    private WifiJoinListener listener;
    private WifiManager wifiManager;

    /**
     * Builds a WifiConfiguration for the given security setup, adds it and saves it. Returns the
     * system's network id, or -1 when the add fails. The priority comes from findNetworkId and is
     * one above every saved network.
     */
    private int addConfiguredNetwork(String ssid, String pass, SecurityType securityType, int priority) {

        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.SSID = ssid;
        wifiConfiguration.preSharedKey = pass;
        wifiConfiguration.priority = priority;
        wifiConfiguration.status = WifiConfiguration.Status.ENABLED;

        // This branch differs from the WPA/WPA2 one only in also allowing WEP40 and WEP104 group
        // ciphers. The SAE branch uses SAE key management instead of WPA_PSK.
        if (securityType == SecurityType.WPA_PSK_WPA2_PSK_WEP) {
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            AnalyticsManager.setWifiSecurityType("ap.wpa1.psk.wpa2.psk");
        } else if (securityType == SecurityType.WPA_PSK_WPA2_PSK) {
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            AnalyticsManager.setWifiSecurityType("ap.wpa1.psk.wpa2.psk");
        } else if (securityType == SecurityType.WPA2_PSK_WPA3_SAE) {
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.SAE);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            AnalyticsManager.setWifiSecurityType("ap.wpa2.psk.wpa3.sae");
        } else {
            // DEFAULT sets no protocol, key management or cipher bits and leaves them to the
            // system.
            AnalyticsManager.setWifiSecurityType("ap.default");
        }

        int resultId = wifiManager.addNetwork(wifiConfiguration);
        wifiManager.saveConfiguration();

        return resultId;
    }

    /**
     * Asks to be told about any Wi-Fi network, with or without internet. WifiNetworkCallback then
     * binds the process to it and reports onConnected. A missing ConnectivityManager ends the join
     * with onLost.
     */
    private void registerNetworkCallback() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Logger.error("WiFiAutoConnectManager", "connectivityManager is null");
            if (listener != null) {
                listener.onLost();
            }
            return;
        }
        // the access point of the remote device may offer no internet connection
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        Logger.info("WiFiAutoConnectManager", "will register network callback");

        // Kept in a field so disconnectAndReset can unregister this exact callback.
        networkCallback = new WifiNetworkCallback();
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);

        Logger.info("WiFiAutoConnectManager", "did register network callback");
    }

    public static void closeSocket(Socket socket) {
    }

    /**
     * Queues one checkConnectionStatus run after RETRY_DELAY_MS. Once stop() has shut the executor
     * down, nothing more is scheduled, which ends the polling loop.
     */
    private void scheduleStateCheck() {
        if (!executor.isShutdown() && !executor.isTerminated()) {
            executor.schedule(new Runnable() {
                @Override public void run() {
                    checkConnectionStatus();
                }
            }, RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Drops every reference held for the attempt, including context and listener. Retry counters
     * and networkState are left as they are.
     */
    private void clearState() {
        securityQueue = null;
        currentSsid = null;
        targetSsid = null;
        targetPassword = null;
        securityType = null;
        context = null;
        listener = null;
        wifiManager = null;
        networkCallback = null;
    }

    /**
     * Disables every saved network but the given id and forgets those for the target SSID;
     * passing -1 affects them all.
     */
    private void removeOtherNetworks(int networkIdToKeep) {
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        // A null list means there is nothing to change, and the save is skipped too.
        if (list == null) {
            return;
        }

        for (int i = 0, size = list.size(); i < size; i++) {
            WifiConfiguration config = list.get(i);
            int networkId = config.networkId;
            if (networkId != networkIdToKeep) {
                wifiManager.disableNetwork(networkId);
                // Only configurations whose SSID equals targetSsid are removed; the rest are just
                // disabled. Example: with keep id 3, an id 1 for another SSID is disabled, and an
                // id 2 for the target SSID is disabled and removed.
                if (targetSsid != null && targetSsid.equals(config.SSID)) {
                    wifiManager.removeNetwork(networkId);
                }
            }
        }

        wifiManager.saveConfiguration();
    }

    /**
     * Returns the id of a saved network whose SSID equals ssid, or -1. Writes into priority[0] one
     * more than the highest saved priority or its starting value, whichever is larger.
     */
    private int findNetworkId(String ssid, int[] priority) {
        int networkId = -1;

        List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
        if (wifiConfigList == null) {
            Logger.warn("WiFiAutoConnectManager", "there is no configured network and findNetwork() is called");
            return networkId;
        }

        for (int i = 0, size = wifiConfigList.size(); i < size; i++) {
            WifiConfiguration wifiConfig = wifiConfigList.get(i);

            // No break here: if several saved entries match, the last one wins, and the loop has
            // to visit every entry to find the highest priority anyway.
            if (ssid.equals(wifiConfig.SSID)) {
                networkId = wifiConfig.networkId;
            }

            int configPriority = wifiConfig.priority;
            if (configPriority > priority[0]) {
                priority[0] = configPriority;
            }
        }

        // Example: saved priorities 3 and 7 with priority[0] starting at 0 give 8; an empty list
        // gives 1.
        priority[0] += 1;

        return networkId;
    }

     /**
      * Expects a quoted ssid and password. Disabling the other networks keeps the system from
      * falling back to one of them while this join is pending.
      */
     private void connect(String ssid, String password, SecurityType securityType) {
        targetSsid = ssid;
        targetPassword = password;
        this.securityType = securityType;

        Logger.info("WiFiAutoConnectManager", "security : " + securityType.toString());

        // One-element array used as an out parameter for the next free priority.
        int[] priority = { 0 };
        int networkId = findNetworkId(ssid, priority);
        int resultId;

        // Reuses a saved entry for this SSID and adds a new one, with the new priority, only when
        // none exists.
        if (networkId == NO_NETWORK_ID) {
            resultId = addConfiguredNetwork(ssid, password, securityType, priority[0]);
        } else {
            resultId = networkId;
        }

        if (resultId == NO_NETWORK_ID) {
            Logger.error("WiFiAutoConnectManager", "could not find the SSID.");
            if (listener != null) {
                listener.onLost();
            }
            return;
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // If the device is already on this network id, success is reported at once, with no status
        // polling and no network callback.
        boolean alreadyJoined = wifiInfo != null && resultId == wifiInfo.getNetworkId();

        if (alreadyJoined) {
            Logger.info("WiFiAutoConnectManager", "already joined to a remote device");

            if (listener != null) {
                listener.onConnected();
            }
        } else {
            // Disconnects first, then disables every other saved network and enables this one with
            // disableOthers set, so the reconnect can only choose the target.
            wifiManager.disconnect();
            removeOtherNetworks(resultId);
            wifiManager.enableNetwork(resultId, true);
            wifiManager.reconnect();

            scheduleStateCheck();
        }
    }

     /**
      * Runs on the executor once per scheduled check. Reads the current Wi-Fi state and classifies
      * it as a ConnectionError. Then it succeeds, reconnects, schedules another check, tries the
      * next security setup or gives up.
      */
     private void checkConnectionStatus() {
        boolean isNetworkBinding = false;

        // Stays SYSTEM_ERROR when the ConnectivityManager, the Wi-Fi NetworkInfo or the
        // WifiManager cannot be obtained.
        ConnectionError error = ConnectionError.SYSTEM_ERROR;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        statusCheck:
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    error = ConnectionError.WIFI_INFO_NOT_FOUND;
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null) {
                        // Only on API 24 and 25 must NetworkInfo report CONNECTED before the later
                        // tests run.
                        boolean needCheckNetworkState = Build.VERSION.SDK_INT == Build.VERSION_CODES.N ||
                                Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
                        if (needCheckNetworkState) {
                            error = ConnectionError.NETWORK_STATE_NOT_COMPLETLED;
                            if (info.getState() == NetworkInfo.State.CONNECTED) {
                                // This is the only place isNetworkBinding can become true, and
                                // only for a brand listed in bindingVendors.
                                isNetworkBinding = bindingVendors.contains(deviceManufacturer);
                            } else {
                                // not connected yet; the state is checked again later
                                break statusCheck;
                            }
                        }

                        // An IP address of 0 means none has been assigned yet.
                        error = ConnectionError.NO_IP;
                        if (wifiInfo.getIpAddress() != 0) {
                            error = ConnectionError.WIFI_STATE_NOT_COMPLETLED;
                            if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                                error = ConnectionError.JOINED_WRONG_SSID;

                                String joinedSsid = wifiInfo.getSSID();
                                String extraInfo = info.getExtraInfo();

                                // The extra info may carry the SSID unquoted, so it is wrapped to
                                // match the quoted targetSsid. Example: Home becomes "Home".
                                if (extraInfo != null && !extraInfo.startsWith("\"")) {
                                    extraInfo = String.format("\"%s\"", extraInfo);
                                }

                                // Either source naming the target counts as joined.
                                if (targetSsid.equals(joinedSsid) || targetSsid.equals(extraInfo)) {
                                    error = ConnectionError.NO_ERROR;
                                }
                            }
                        }
                    }
                }
            }
        }

        switch (error) {
            case NO_ERROR: {
                Logger.info("WiFiAutoConnectManager", "connected to a remote device");

                // In the usual path the callback is registered, and onAvailable binds the process
                // and reports onConnected. When isNetworkBinding is true, the listener is told
                // directly and nothing is bound.
                if (!isNetworkBinding) {
                    Logger.info("WiFiAutoConnectManager", "will bind network");

                    registerNetworkCallback();

                    Logger.info("WiFiAutoConnectManager", "did bind network");
                } else {
                    Logger.info("WiFiAutoConnectManager", "will call onAvailable");

                    if (listener != null) {
                        listener.onConnected();
                    }

                    Logger.info("WiFiAutoConnectManager", "did call onAvailable");
                }

                break;
            }

            case JOINED_WRONG_SSID: {
                // A wrong SSID repeats the whole connect with the same security setup, and that
                // connect schedules its own next check.
                joinRetries++;
                if (joinRetries < MAX_JOIN_RETRIES) {
                    Logger.warn("WiFiAutoConnectManager", "joined a wrong ssid and will try to enable it again");
                    connect(targetSsid, targetPassword, securityType);
                    break;
                } else {
                    Logger.error("WiFiAutoConnectManager", "eventually could not connect to the SSID");
                    if (listener != null) {
                        listener.onLost();
                    }
                    break;
                }
            }

            default: {
                // Incomplete states and other errors have separate caps; reaching either one ends
                // this security setup.
                if (error == ConnectionError.NETWORK_STATE_NOT_COMPLETLED ||
                        error == ConnectionError.WIFI_STATE_NOT_COMPLETLED) {
                    incompleteStateCount++;
                } else {
                    otherErrorCount++;
                }

                if (incompleteStateCount < MAX_STATE_CHECKS && otherErrorCount < MAX_ERROR_CHECKS) {
                    Logger.error("WiFiAutoConnectManager", "checking a network status with error : " + error.toString());
                    scheduleStateCheck();
                } else if (securityQueue.size() > 0) {
                    // The counters restart for the new setup, but joinRetries carries over between
                    // setups.
                    incompleteStateCount = 0;
                    otherErrorCount = 0;
                    SecurityType newSecurity = (SecurityType) securityQueue.poll();
                    // Disables every saved network and removes the one just tried, so the next type
                    // starts with a fresh configuration.
                    removeOtherNetworks(NO_NETWORK_ID);
                    connect(targetSsid, targetPassword, newSecurity);
                } else {
                    Logger.error("WiFiAutoConnectManager", "remote device did not allow it connected. possibly remote device already has a different session.");
                    if (listener != null) {
                       listener.onLost();
                    }
                }

                break;
            }
        }
    }

    /**
     * Begins one join on the executor thread. It gets the WifiManager, makes sure Wi-Fi is on,
     * resets the retry counters, quotes the credentials, records the current SSID and calls
     * connect. Any failure here reports onLost and stops the join.
     */
    private void startJoin(Context context, String ssid, String password, SecurityType securityType, WifiJoinListener listener) {
        networkState = NetworkState.NONE;

        this.context = context;
        this.listener = listener;

        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            Logger.error("WiFiAutoConnectManager", "System does not provide WifiManager.");
            if (this.listener != null) {
                this.listener.onLost();
            }
            return;
        }

        if (!wifiManager.isWifiEnabled()) {
            boolean enabled = false;

            // From API 29 the app cannot turn Wi-Fi on, so there enabled stays false and the join
            // fails while Wi-Fi is off.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                wifiManager.setWifiEnabled(true);
                enabled = wifiManager.isWifiEnabled();
            }

            if (!enabled) {
                Logger.error("WiFiAutoConnectManager", "WiFi was turned off.");
                if (this.listener != null) {
                    this.listener.onLost();
                }
                return;
            }
        }

        joinRetries = 0;
        incompleteStateCount = 0;
        otherErrorCount = 0;

        // WifiConfiguration expects a quoted SSID and passphrase; example: MyAp becomes "MyAp".
        // targetSsid is later compared in this quoted form.
        String qp = String.format("\"%s\"", ssid);
        String qw = String.format("\"%s\"", password);

        Logger.info("WiFiAutoConnectManager", "Joining AP...");

        // Must run before connect, because connect disconnects from the network being recorded.
        saveCurrentSsid();
        connect(qp, qw, securityType);
    }

    /**
     * Ends the join on the executor. It unregisters the callback, releases the process binding,
     * returns to the earlier network and clears all state.
     */
    private void disconnectAndReset() {
        networkState = NetworkState.NONE;

        if (networkCallback != null && context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                // Passing null removes the process binding set in onAvailable.
                connectivityManager.bindProcessToNetwork(null);
            }
        }

        Logger.info("WiFiAutoConnectManager", "Disconnecting from AP...");

        // Must come before clearState, which nulls wifiManager, currentSsid and targetSsid that
        // reconnectPrevious uses.
        reconnectPrevious();
        clearState();
    }

    private void reconnectPrevious() {
        // Reconnects to the network joined before this attempt, if it is still configured. With no
        // such network it only reconnects, after all networks but the target have been disabled.
        int networkId = currentSsid == null ? NO_NETWORK_ID : findNetworkId(currentSsid, new int[] { 0 });

        wifiManager.disconnect();

        if (networkId != NO_NETWORK_ID) {
            removeOtherNetworks(networkId);
            wifiManager.enableNetwork(networkId, true);
        }

        wifiManager.reconnect();
    }

    /**
     * Records the SSID in use before this join, or null when WifiInfo is unavailable.
     */
    private void saveCurrentSsid() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        currentSsid = (wifiInfo == null) ? null : wifiInfo.getSSID();
    }

    /**
     * Entry point. It builds the queue of security setups, takes the first for the initial attempt
     * and hands startJoin to a new single-thread executor, so the call returns at once.
     */
    @Override
    public void start(final Context context, final String ssid, final String password, final SecurityType securityType, final WifiJoinListener listener) {

        DeviceInfo info = new DeviceInfo(context);
        // Lower-cased so it can match the lower-case entries in bindingVendors.
        deviceManufacturer = info.getBrand().toLowerCase();
        bindingVendors = new HashSet<>(Collections.singletonList("huawei"));

        // Four setups in trial order. The first is polled at once, which leaves three for
        // fallbacks.
        securityQueue = new LinkedList<SecurityType>();
        securityQueue.add(SecurityType.DEFAULT);
        securityQueue.add(SecurityType.WPA_PSK_WPA2_PSK);
        securityQueue.add(SecurityType.WPA_PSK_WPA2_PSK_WEP);
        securityQueue.add(SecurityType.WPA2_PSK_WPA3_SAE);

        final SecurityType firstSecurity = (SecurityType) securityQueue.poll();

        executor = Executors.newSingleThreadScheduledExecutor();
        executor.execute(new Runnable() {
            @Override public void run() {
                startJoin(context, ssid, password, firstSecurity, listener);
            }
        });
    }

    /**
     * Queues disconnectAndReset behind any waiting task, then shuts the executor down. The queued
     * task still runs, and later scheduleStateCheck calls do nothing. A second stop() finds the
     * executor shut down and does nothing.
     */
    @Override
    public void stop() {
        if (!executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(new Runnable() {
                @Override public void run() {
                   disconnectAndReset();
                }
            });
            executor.shutdown();
        }
    }

    /**
     * Receives events for the request built in registerNetworkCallback and turns them into
     * listener calls.
     */
    private class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);

            Logger.info("WiFiAutoConnectManager", "did receive onAvailable event");

            // Only the first onAvailable after a reset to NONE binds and reports. After LOST or
            // UNAVAILABLE, later ones are ignored until the state is reset.
            if (networkState != NetworkState.NONE) {
                return;
            }

            networkState = NetworkState.AVAILABLE;

            Logger.info("WiFiAutoConnectManager", "will bind network to the process");

            // With context already cleared, the binding is skipped but onConnected is still sent.
            if (context != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) {
                    Logger.error("WiFiAutoConnectManager", "connectivityManager is null");
                    if (listener != null) {
                        listener.onLost();
                    }
                    return;
                }

                Logger.info("WiFiAutoConnectManager", "will call connectivityManager.bindProcessToNetwork");

                connectivityManager.bindProcessToNetwork(network);

                Logger.info("WiFiAutoConnectManager", "did call connectivityManager.bindProcessToNetwork");
            }

            Logger.info("WiFiAutoConnectManager", "did bind network to the process");

            Logger.info("WiFiAutoConnectManager", "will send onAvailable event");

            if (listener != null) {
                listener.onConnected();
            }

            Logger.info("WiFiAutoConnectManager", "did send onAvailable event");
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);

            Logger.info("WiFiAutoConnectManager", "did receive onLost event");

            // Repeated onLost events produce a single onDisconnected.
            if (networkState == NetworkState.LOST) {
                return;
            }

            networkState = NetworkState.LOST;

            if (listener == null) {
                return;
            }

            listener.onDisconnected();
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();

            Logger.info("WiFiAutoConnectManager", "did receive onUnavailable event");

            // A request that cannot be met ends the join with onLost, once.
            if (networkState == NetworkState.UNAVAILABLE) {
                return;
            }

            networkState = NetworkState.UNAVAILABLE;

            if (listener == null) {
                return;
            }

            listener.onLost();
        }
    }
}
