/*
 * Runs one device-to-device transfer session as a foreground service with an ongoing notification.
 * onStartCommand reads an "upload" or "start" intent and calls startTransfer, which on its first
 * call acquires a partial wake lock, registers MessageReceiver for local "message" broadcasts and
 * creates the TransferSessionController. The session reports through TransferCallback, which turns
 * each event into a local "callback" broadcast and refreshes notification 1. The UI steers the
 * session by sending "message" broadcasts back. stopTransfer undoes the setup and stops the
 * service, and the running flag makes each of the two run at most once per session.
 */
package com.apple.movetoios;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

import app.core.AppContextHolder;
import app.core.DrawableIds;
import app.core.NotificationChannelFactory;
import app.core.NotificationFactory;
import app.core.ServerEvent;
import app.core.SessionState;
import app.core.StringIds;
import app.core.TransferSessionController;

import app.data.DataCount;
import app.migration2.ContentTypes;
import app.migration2.TransferState;
import app.storage.Dataset;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import m2.SpeedEstimator;
import util.TimeRemainingFormatter;

public class MainService extends Service {

    /**
     * Registered only while running. It maps the "event" extra of a "message" broadcast to a
     * session call, and ignores unknown events and intents without an event.
     */
    private class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            // The filter registered in startTransfer already limits delivery to "message". This
            // check keeps the receiver correct if it is ever registered more widely.
            if (!intent.getAction().equals("message")) {
                return;
            }

            String event = intent.getStringExtra("event");

            if (event == null) {
                return;
            }

            switch (event) {
                case "cancel": {
                    // The host arrives as raw address bytes, 4 for IPv4 or 16 for IPv6. If
                    // getByAddress throws on both attempts, for instance because the array has an
                    // illegal length, host is passed on as null.
                    byte[] hostBytes = intent.getByteArrayExtra("host");
                    // A missing port extra is passed on as 0.
                    int port = intent.getIntExtra("port", 0);

                    InetAddress host;
                    try {
                        host = InetAddress.getByAddress(hostBytes);
                    } catch (UnknownHostException e1) {
                        try {
                            host = InetAddress.getByAddress(hostBytes);
                        } catch (UnknownHostException e2) {
                            host = null;
                        }
                    }

                    // The cancel reply reaches the UI through the same broadcast path as every
                    // other session event, because it gets a fresh TransferCallback.
                    session.cancelTransfer(host, port, new TransferCallback());
                    break;
                }
                case "stop":
                    stopTransfer();
                    break;
                case "proceed":
                    session.stopCommandAsync();
                    break;
                case "dataset": {
                    // The sender must include a "data" string list. It is copied into a String
                    // array because that is the form selectItems takes.
                    ArrayList<String> data = intent.getStringArrayListExtra("data");
                    session.selectItems(data.toArray(new String[data.size()]));
                    break;
                }
            }
        }
    }

    /**
     * Each method sends a local "callback" broadcast whose "event" extra names the session event.
     * Some methods also update the notification or end the session.
     */
    private class TransferCallback implements app.core.TransferCallback {

        @Override
        public void onFailure() {
            Intent intent = new Intent("callback");
            intent.putExtra("event", "error");

            LocalBroadcastManager.getInstance(AppContextHolder.getContext()).sendBroadcast(intent);

            // The error broadcast is sent before teardown, so listeners hear of the failure while
            // the service is still running.
            stopTransfer();
        }

        @Override
        public void onStateChanged(TransferState state, DataCount[] dataCounts) {
            Intent intent = new Intent("callback");
            intent.putExtra("event", "state_changed");
            intent.putExtra("state", state);
            intent.putExtra("states", dataCounts);

            LocalBroadcastManager.getInstance(AppContextHolder.getContext()).sendBroadcast(intent);
        }

        @Override
        public void onStopped() {
            Intent intent = new Intent("callback");
            // Listeners receive the session's stopped report under the event name "upgrade".
            intent.putExtra("event", "upgrade");

            LocalBroadcastManager.getInstance(AppContextHolder.getContext()).sendBroadcast(intent);
        }

        @Override
        public void onItemsRequested(Dataset[] data) {
            Intent intent = new Intent("callback");
            intent.putExtra("event", "dataset");
            // The array is wrapped in an ArrayList because the Parcelable list extra requires one.
            intent.putParcelableArrayListExtra("data", new ArrayList<>(Arrays.asList(data)));

            LocalBroadcastManager.getInstance(AppContextHolder.getContext()).sendBroadcast(intent);
        }

        @Override
        public void onClientInfo(String deviceName, boolean isSelectingDataTypeInHandshake, boolean supportsFiles, boolean supportsDisplay, boolean supportsAccessibility) {
            Intent intent = new Intent("callback");
            intent.putExtra("event", "connect");
            intent.putExtra("name", deviceName);
            intent.putExtra("is_selecting_data_type_in_handshake", isSelectingDataTypeInHandshake);
            intent.putExtra("files_supported", supportsFiles);
            intent.putExtra("display_settings_supported", supportsDisplay);
            intent.putExtra("accessibility_settings_supported", supportsAccessibility);

            LocalBroadcastManager.getInstance(AppContextHolder.getContext()).sendBroadcast(intent);
        }

        @Override
        public void onEvent(ServerEvent event) {
            Intent intent = new Intent("callback");
            intent.putExtra("event", "state");
            intent.putExtra("state", event);

            LocalBroadcastManager.getInstance(AppContextHolder.getContext()).sendBroadcast(intent);

            SessionState state;

            // Maps server progress to the notification state. COMMAND_SERVER_STARTED shows
            // Authenticating, COMMAND_CLIENT_CONNECTED shows Waiting and AUTHENTICATION_COMPLETED
            // shows Preparing. Any other event falls back to Connecting.
            switch (event) {
                case COMMAND_CLIENT_CONNECTED:
                    state = SessionState.Waiting;
                    break;
                case AUTHENTICATION_COMPLETED:
                    state = SessionState.Preparing;
                    break;
                case COMMAND_SERVER_STARTED:
                    state = SessionState.Authenticating;
                    break;
                default:
                    state = SessionState.Connecting;
                    break;
            }

            // With progress 0 the bar is indeterminate and no remaining-time text is shown,
            // because that text needs progress above 0.
            updateNotification(state, 0, 0, false);
        }

        @Override
        public void onProgress(int progress, long remainingTime, boolean finished, DataCount[] dataCounts) {
            Intent intent = new Intent("callback");
            intent.putExtra("event", "transfer");
            intent.putExtra("progress", progress);
            intent.putExtra("remaining_time", remainingTime);
            intent.putExtra("done", finished);
            intent.putExtra("states", dataCounts);

            LocalBroadcastManager.getInstance(AppContextHolder.getContext()).sendBroadcast(intent);

            // The final progress is posted before teardown. Once stopTransfer clears running,
            // updateNotification does nothing.
            updateNotification(SessionState.Transferring, progress, remainingTime, finished);

            if (finished) {
                stopTransfer();
            }
        }

    }

    private final int serviceVersion = 1;
    /**
     * True from the setup in startTransfer until stopTransfer. It gates both of those methods and
     * updateNotification.
     */
    private boolean running;
    /**
     * Held only while running. It stays null when no PowerManager is available.
     */
    private PowerManager.WakeLock wakeLock;

    private MessageReceiver receiver;
    /**
     * Created on the first startTransfer. Later upload requests reuse it while running.
     */
    private TransferSessionController session;

    /**
     * The estimator and the formatter exist between onCreate and onDestroy. createNotification
     * checks both for null.
     */
    private SpeedEstimator estimator;
    private TimeRemainingFormatter timeFormatter;

    private Notification createNotification(SessionState state, int progress, long remainingTime, boolean finished) {
        int flags = 0;

        // From Android 12 a PendingIntent must declare its mutability. Older versions take flags
        // 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), flags);

        Notification.Builder builder;

        // From O a notification needs a channel. The builder uses the channel name string, which
        // ensureNotificationChannel also uses as the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(StringIds.channelName);
            builder = NotificationFactory.createBuilder(this, name);
        } else {
            builder = new Notification.Builder(this);
        }

        int title;

        // Created, Connecting and Authenticating share the connecting title. Waiting, and any
        // state not listed, get the waiting title.
        switch (state) {
            case Created:
            case Connecting:
            case Authenticating:
                title = StringIds.connectingTitle;
                break;

            case Preparing:
                title = StringIds.preparingTitle;
                break;

            case Transferring:
                title = StringIds.transferringTitle;
                break;

            default:
                title = StringIds.waitingTitle;
                break;
        }

        String text = "";

        // When the caller passes 0 as the remaining time, the estimator derives it from the
        // progress instead.
        if (remainingTime == 0) {
            if (estimator != null) {
                remainingTime = estimator.estimate(progress);
            }
        }

        // Text appears only when both the progress and the remaining time are positive. The time
        // is raised to at least 60 seconds, so 25 seconds displays as 60.
        if (progress > 0 && remainingTime > 0) {
            remainingTime = Math.max(60, remainingTime);

            if (timeFormatter != null) {
                timeFormatter.setRemainingSeconds(remainingTime);
                text = String.format(getString(StringIds.remainingTimeFormat), timeFormatter.format());
            }
        }

        // The bar runs from 0 to 100 and is indeterminate at 0. Ongoing keeps the user from
        // swiping the notification away.
        builder.setContentTitle(getString(title))
                .setContentText(text)
                .setProgress(100, progress, progress == 0 ? true : false)
                .setSmallIcon(DrawableIds.notificationIcon)
                .setTicker(getString(StringIds.ticker))
                .setPriority(Notification.PRIORITY_MIN)
                .setOngoing(true);

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        return builder.build();
    }

    private void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            String name = getString(StringIds.channelName);
            // The name string serves as both the channel id and the channel name. The importance
            // is NONE.
            NotificationChannel channel = NotificationChannelFactory.createChannel(name, name, NotificationManager.IMPORTANCE_NONE);
            channel.setDescription(name);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{ 0 });
            channel.setShowBadge(false);

            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * While a session is running, an upload request cleans up the current session and starts a new
     * transfer on it without repeating the setup. A handshake request is ignored in that case.
     */
    private void startTransfer(boolean isUpload, String passcode, InetAddress host, int migrationPort, int basisPort, ContentTypes contentTypes, ContentTypes deletedContentTypes, String[] files, long filesCount, long filesSize) {
        if (running) {
            if (isUpload) {
                session.cleanupAsync();
                session.startTransfer(this, host, migrationPort, basisPort, contentTypes, deletedContentTypes, files, filesCount, filesSize, new TransferCallback());
            }
            return;
        }

        // Set before the setup so that the setup below runs once per session.
        running = true;

        // Activate the wake lock so that the CPU stays on when the screen is off.
        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Move to iOS::lock");
            wakeLock.acquire();
        }

        receiver = new MessageReceiver();
        // Unregistered again in stopTransfer.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("message"));

        session = new TransferSessionController();

        // An upload connects straight to the given host and ports. Otherwise the session begins
        // with a passcode handshake.
        if (isUpload) {
            session.startTransfer(this, host, migrationPort, basisPort, contentTypes, deletedContentTypes, files, filesCount, filesSize, new TransferCallback());
        } else {
            session.startHandshake(passcode, new TransferCallback());
        }
    }

    /**
     * The running check makes repeated calls harmless, for example onFailure followed by a late
     * finished report. Teardown runs in reverse: shut down the session, drop the receiver, release
     * the wake lock, remove the foreground notification, then stop the service.
     */
    private void stopTransfer() {
        if (!running) return;
        running = false;

        session.shutdown();

        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        stopForeground(true);

        stopSelf();
    }

    private void updateNotification(SessionState state, int progress, long remainingTime, boolean finished) {
        // Once the service has stopped, late callbacks cannot post the notification again. Id 1
        // matches the foreground notification, so each call replaces it.
        if (!running) return;
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        nm.notify(1, createNotification(state, progress, remainingTime, finished));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable. The service is driven only through start intents and local broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before the first createNotification so that remaining-time estimates are
        // available.
        estimator = new SpeedEstimator();
        timeFormatter = new TimeRemainingFormatter(this);

        // On O and later the channel must exist before startForeground posts to it.
        ensureNotificationChannel();

        Notification notification = createNotification(SessionState.Created, 0, 0, false);

        // Below Q the two-argument form is used. From Q a service type argument is passed as well.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            startForeground(1, notification);
        } else {
            startForeground(1, notification, 1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        estimator = null;
        timeFormatter = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as a sticky restart can deliver, starts nothing.
        if (intent != null) {
            String action = intent.getAction();

            new StringBuilder().append("start command : ").append(action);

            // Extras missing from an upload intent default to 0. The two bundles are wrapped into
            // ContentTypes.
            if (action.equals("upload")) {
                byte[] hostBytes = intent.getByteArrayExtra("host");
                int port = intent.getIntExtra("port", 0);
                int basisPort = intent.getIntExtra("secure_port", 0);
                Bundle contentTypes = intent.getBundleExtra("content_types");
                Bundle deletedContentTypes = intent.getBundleExtra("deleted_content_types");
                String[] files = intent.getStringArrayExtra("files");
                long filesCount = intent.getLongExtra("files_count", 0);
                long filesSize = intent.getLongExtra("files_size", 0);

                InetAddress host;
                try {
                    host = InetAddress.getByAddress(hostBytes);
                } catch (UnknownHostException e1) {
                    try {
                        host = InetAddress.getByAddress(hostBytes);
                    } catch (UnknownHostException e2) {
                        host = null;
                    }
                }

                startTransfer(true, null, host, port, basisPort, new ContentTypes(contentTypes), new ContentTypes(deletedContentTypes), files, filesCount, filesSize);
            } else if (action.equals("start")) {
                // The handshake starts only when a passcode is present.
                String passcode = intent.getStringExtra("passcode");
                if (passcode != null) {
                    startTransfer(false, passcode, null, 0, 0, null, null, null, 0, 0);
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

}
