/*
 * Joins a Wi-Fi access point by SSID and optional passphrase through a ConnectivityManager network
 * request, then binds the whole process to that network. start validates its input, builds the
 * specifier and request, registers the inner callback and arms a 35-second single-thread timer.
 * The callback and the timer then report onConnected, onDisconnected or onLost to the listener.
 * The context, listener, callback and executor fields are shared by start, the callback, the timer
 * task and stop. stop cancels the timer, clears the process binding, unregisters the callback and
 * drops the references it holds.
 */
package app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.analytics.AnalyticsManager;
import app.logging.Logger;

public class WifiApConnector implements WifiJoiner {

    private Context appContext;
    private WifiJoinListener listener;
    /**
     * Each start creates a new executor after the request is registered; shutting it down is how a
     * pending timeout is cancelled.
     */
    private ScheduledExecutorService timeoutExecutor;
    private SoftApNetworkCallback networkCallback;

    private static final String TAG = "WiFiSpecifierManager";

    /**
     * 35 * 1000 = 35000, which scheduleTimeout passes to schedule as milliseconds.
     */
    private static final long NETWORK_REQUEST_TIMEOUT = 35 * 1000;

    /**
     * ネットワークの状態変化を受け取るコールバック
     */
    private class SoftApNetworkCallback extends ConnectivityManager.NetworkCallback {

        /**
         * ネットワークが利用可能になった
         *
         * @param network 利用可能になったネットワーク
         */
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            Logger.info(TAG, "softap network was connected. network=" + network);

            // タイマーを停止
            if (timeoutExecutor != null) {
                // Each callback stops the timer first so a timeout cannot also report onLost
                // after the outcome is already known.
                if (!timeoutExecutor.isShutdown() && !timeoutExecutor.isTerminated()) {
                    timeoutExecutor.shutdownNow();
                }
            }

            // onConnected is reported only when the process could be bound; otherwise the listener
            // gets onLost.
            boolean isOk = false;
            if (appContext != null) {

                ConnectivityManager cm = (ConnectivityManager)appContext.getSystemService(Context
                        .CONNECTIVITY_SERVICE);
                // Binding routes the process's new connections over the joined network instead of
                // the system default; stop undoes this with a null binding.
                if (cm != null) {
                    // ネットワークを設定
                    cm.bindProcessToNetwork(network);
                    isOk = true;
                }
            }

            if (listener != null) {
                // リスナーにイベントを通知
                if (isOk) {
                    listener.onConnected();
                } else {
                    listener.onLost();
                }
            }
        }

        /**
         * ネットワークが利用できなくなった
         *
         * @param network 利用できなくなったネットワーク
         */
        @Override
        public void onLost(Network network) {
            super.onLost(network);
            Logger.info(TAG, "softap network was lost. network=" + network);

            // タイマーを停止
            if (timeoutExecutor != null) {
                if (!timeoutExecutor.isShutdown() && !timeoutExecutor.isTerminated()) {
                    timeoutExecutor.shutdownNow();
                }
            }

            // A loss after a successful join is reported as onDisconnected, which keeps it apart
            // from onLost, the report for failed joins.
            if (listener != null) {
                // リスナーにイベントを通知
                listener.onDisconnected();
            }
        }

        /**
         * ネットワークが利用できないことが通知された
         */
        @Override
        public void onUnavailable() {
            super.onUnavailable();
            Logger.info(TAG, "softap network was disconnected.");

            // タイマーを停止
            if (timeoutExecutor != null) {
                if (!timeoutExecutor.isShutdown() && !timeoutExecutor.isTerminated()) {
                    timeoutExecutor.shutdownNow();
                }
            }

            // The request ended without a matching network, so this is reported as a failed join
            // through onLost.
            if (listener != null) {
                // リスナーにイベントを通知
                listener.onLost();
            }
        }
    }

    /**
     * タイマーを開始する
     */
    private void scheduleTimeout() {

        // start creates the executor just before this call, so the guard only skips scheduling if
        // a callback has already shut it down in between.
        if (timeoutExecutor.isShutdown() || timeoutExecutor.isTerminated()) {
            return;
        }

        timeoutExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                notifyTimeout();
            }
        }, NETWORK_REQUEST_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    /**
     * ネットワークの検索がタイムアウトしたことをリスナーに通知する
     */
    private void notifyTimeout() {
        // The task runs on the executor's worker thread; posting to the main looper delivers
        // onLost on the main thread. The listener field is read at delivery time, so a stop that
        // runs before delivery suppresses the report.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLost();
                }
            }
        });
    }

    @Override
    public void start(Context context, String ssid, String password,
                      SecurityType securityType,
                      WifiJoinListener wifiSpecifierListener) {

        Logger.info(TAG, "Joining AP...");

        // Each early return reports to the argument listener directly, because the listener field
        // has not been set yet.
        if (context == null) {
            Logger.error(TAG, "Context is null");

            if (wifiSpecifierListener != null) {
                wifiSpecifierListener.onLost();
            }

            return;
        }

        // SSIDのバリデーション
        if (ssid == null || ssid.trim().length() == 0) {
            Logger.error(TAG, "SSID not set");

            if (wifiSpecifierListener != null) {
                wifiSpecifierListener.onLost();
            }

            return;
        }

        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);

        // Wi-Fiがオフの場合はエラー
        if (!wifiManager.isWifiEnabled()) {
            Logger.error(TAG, "Wi-Fi is not enabled");

            if (wifiSpecifierListener != null) {
                wifiSpecifierListener.onLost();
            }

            return;
        }

        // The fields are assigned only after validation passes, so a call that fails validation
        // leaves the fields from an earlier start unchanged.
        appContext = context;

        // リスナーを設定
        listener = wifiSpecifierListener;

        networkCallback = new SoftApNetworkCallback();

        // Wi-Fi Specifierを使ってネットワークに接続する
        WifiNetworkSpecifier.Builder builderWifi = WifiSpecifierFactory.newBuilder();

        // SSIDを設定
        builderWifi.setSsid(ssid);

        // パスワードが存在する場合は、セキュリティを考慮して設定
        if (password != null && password.trim().length() > 0) {
            // A null or whitespace-only password sets no passphrase, and so does any security type
            // other than the two handled here. In both cases the specifier is built without a
            // passphrase.
            if (securityType == SecurityType.WPA_PSK_WPA2_PSK) {
                // WPA/WPA2
                Logger.info(TAG, "SoftAP has WPA/WPA2 and will try WPA2");

                builderWifi.setWpa2Passphrase(password);
                AnalyticsManager.setWifiSecurityType("ap.wpa2.psk");
            } else if (securityType == SecurityType.WPA2_PSK_WPA3_SAE) {
                // Example: on a device where isWpa3SaeSupported is false, WPA2_PSK_WPA3_SAE falls
                // to setWpa2Passphrase and records "ap.wpa2.psk".
                Logger.info(TAG, "SoftAP has WPA2/WPA3");

                // WPA2/WPA3
                if (wifiManager.isWpa3SaeSupported()) {
                    // WPA3で試行
                    Logger.info(TAG, "will try WPA3");

                    builderWifi.setWpa3Passphrase(password);
                    AnalyticsManager.setWifiSecurityType("ap.wpa3.sae");
                } else {
                    // WPA2で試行
                    Logger.info(TAG, "will try WPA2");

                    builderWifi.setWpa2Passphrase(password);
                    AnalyticsManager.setWifiSecurityType("ap.wpa2.psk");
                }
            }
        }

        // The request asks for Wi-Fi transport with the internet capability removed, so an access
        // point without an internet uplink still satisfies it.
        WifiNetworkSpecifier specifierForConnection = builderWifi.build();

        // ネットワークを設定
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifierForConnection)
                .build();

        ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Logger.error(TAG, "ConnectivityManager is null");
            if (listener != null) {
                listener.onLost();
            }
            return;
        }

        // Callbacks may arrive as soon as the request is registered; the timer armed below counts
        // its 35000 ms from this point.
        connectivityManager.requestNetwork(request, networkCallback);

        // タイマーを作成
        timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
        scheduleTimeout();
    }

    @Override
    public void stop() {

        Logger.info(TAG, "Disconnecting from AP...");

        // 停止
        if (timeoutExecutor != null) {
            if (!timeoutExecutor.isShutdown() && !timeoutExecutor.isTerminated()) {
                timeoutExecutor.shutdownNow();
            }
        }

        if (appContext != null) {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                if (networkCallback != null) {
                    // Clearing the binding returns the process to default routing, and
                    // unregistering the callback also releases the network request made in start.
                    connectivityManager.bindProcessToNetwork(null);
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                }
            }
        }

        // Clearing the listener also silences a timeout that is already posted to the main looper,
        // because that runnable reads the field when it runs.
        appContext = null;
        listener = null;
        networkCallback = null;
    }

}
