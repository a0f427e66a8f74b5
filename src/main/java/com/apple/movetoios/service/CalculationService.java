package com.apple.movetoios.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.apple.movetoios.MainActivity;

import app.call.history.CallHistoryReader;

import app.documentfile.DocumentFile;
import app.files.DocumentTreeSource;

import app.migration.MigrationProvider;

import app.storage.FileScanner;
import app.storage.StorageCategories;
import app.storage.StorageUsage;

import app.core.DrawableIds;
import app.core.NotificationChannelFactory;
import app.core.NotificationFactory;
import app.core.StringIds;

import m1.SimScanner;

import garvibex.GarviBexLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service that measures the size and item count of one migration category per request
 * on a single background thread and reports each result as a local "calculated" broadcast.
 */
public class CalculationService extends Service {
    private boolean isRunning;
    private CalculationService.CalculationReceiver receiver;
    private PowerManager.WakeLock wakeLock;
    private ExecutorService executor;

    private final int foregroundId = 2;

    /**
     * Requests arriving before startWork or after stopWork are silently dropped, so no result
     * broadcast is sent for them.
     */
    private void submitCalculation(final String id) {
        if (executor == null || executor.isTerminated() || executor.isShutdown()) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                performCalculation(id);
            }
        });
    }

    private Notification buildNotification() {
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        final PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, new Intent(this, MainActivity.class), flags);
        Notification.Builder builder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(StringIds.channelName);
            // The channel under this id is registered by createNotificationChannel in onCreate.
            builder = NotificationFactory.createBuilder(this, channelId);
        } else {
            builder = new Notification.Builder(this);
        }

        final String title = getString(StringIds.notificationTitle);
        final String text = getString(StringIds.notificationTitle);
        builder.setContentTitle(title)
                .setContentText(text)
                .setProgress(0, 0, true)
                .setSmallIcon(DrawableIds.notificationIcon)
                .setTicker(getString(StringIds.tickerText))
                .setPriority(Notification.PRIORITY_MIN)
                .setOngoing(true);

        if (pendingIntent != null) builder.setContentIntent(pendingIntent);

        return builder.build();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String id = getString(StringIds.channelName);
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            final String name = id;
            final String description = id;

            // The channel is registered once; registering it again only updates its name.
            final NotificationChannel channel =
                    NotificationChannelFactory.createChannel(id, name, NotificationManager.IMPORTANCE_NONE);

            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{0});

            manager.createNotificationChannel(channel);
        }
    }

    private void performCalculation(String id){
        StorageCategories calculator = new StorageCategories();
        StorageUsage usage = null;
        long size = 0;
        long count = 0;
        // Each branch leaves either usage set, or size and count filled directly through a
        // one-element out array; note the two ids below where the array carries the count rather
        // than the size.
        switch (id) {
            case "cameraroll": {
                usage = calculator.photosAndVideosUsage();
                break;
            }
            case "messages": {
                usage = calculator.messagesUsage();
                break;
            }
            case "contacts": {
                usage = calculator.contactsUsage();
                break;
            }
            case "calendar": {
                usage = calculator.calendarsUsage();
                break;
            }
            case "whatsapp": {
                long[] pair = new long[1];
                MigrationProvider finder = new MigrationProvider();
                count = finder.getTotalSize(this, pair);
                size = pair[0];
                break;
            }
            case "applications": {
                usage = calculator.appCacheUsage(this);
                break;
            }
            case "bookmarks": {
                usage = calculator.bookmarksUsage();
                break;
            }
            case "cloud": {
                usage = calculator.accountsUsage();
                break;
            }
            case "voice_memos": {
                long[] pair = new long[1];
                count = (new GarviBexLoader()).fetchSize(this, null, pair);
                size = pair[0];
                break;
            }
            case "sim": {
                long[] pair = new long[1];
                count = (new SimScanner()).scan(this, pair);
                size = pair[0];
                break;
            }
            // These ids have nothing to measure and always report size 0 and count 0.
            case "accessibility":
                break;
            case "display": {
                break;
            }
            case "call_history": {
                long[] pair = new long[1];
                count = (new CallHistoryReader()).countWithEstimate(this, null, pair);
                size = pair[0];
                break;
            }
            // Any other id is treated as a location: on Android 10 and later it is parsed as a
            // document tree URI, earlier as a plain directory path.
            default: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    long[] pair = new long[1];
                    final Uri uri = Uri.parse(id);
                    final DocumentFile root = DocumentFile.fromTreeUri(this, uri);
                    final DocumentTreeSource provider = new DocumentTreeSource();
                    count = provider.countTree(this, root, pair);
                    size = pair[0];
                } else {
                    long[] pair = new long[1];
                    // Here the return value is the size and the out array holds the count, the
                    // reverse of the other branches.
                    size = FileScanner.getInstance().measureDirectory(id, pair);
                    count = pair[0];
                }
            }
        }

        // A usage result overrides whatever size and count the switch set.
        if (usage != null) {
            size = usage.getSize();
            count = usage.getCount();
        }

        // The action, the "event" extra and the "id" extra together let listeners match the result
        // to the request; every request gets exactly one reply.
        final Intent intent = new Intent("calculated");
        intent.putExtra("event", "calculated");
        intent.putExtra("id", id);
        intent.putExtra("size", size);
        intent.putExtra("count", count);

        final LocalBroadcastManager sender = LocalBroadcastManager.getInstance(this);
        sender.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Unknown events are ignored; a null "id" on "calculate" reaches the string switch and throws
     * on the worker thread.
     */
    private void handleAction(final String event, Intent data) {
        switch (event) {
            case "calculate": {
                String id = data.getStringExtra("id");
                submitCalculation(id);
                break;
            }
            case "stop": {
                stopWork();
                break;
            }
            default: {
            }
        }
    }

    /**
     * Idempotent: a second "calculate" start command while running does not create another
     * executor, wake lock or receiver.
     */
    private void startWork() {
        if (isRunning) return;
        isRunning = true;
        if (executor != null && !executor.isShutdown() && !executor.isTerminated()) {
            executor.shutdown();
            executor = null;
        }
        // A single thread serialises calculations, so results come back in request order.
        executor = Executors.newSingleThreadExecutor();
        final PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
        if (manager != null) {
            // Partial wake lock keeps the CPU running while the screen is off until stopWork
            // releases it.
            wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Move to iOS::lock");
            wakeLock.acquire();
        }
        receiver = new CalculationReceiver();
        // Only local broadcasts with action "calculate" reach the service; the "event" extra then
        // selects calculate or stop.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("calculate"));
    }

    /**
     * Releases everything startWork acquired; shutdown lets already queued calculations finish but
     * accepts no new ones.
     */
    private void stopWork() {
        if (!isRunning) return;
        isRunning = false;
        if (receiver != null) {
            LocalBroadcastManager.getInstance(CalculationService.this).unregisterReceiver(receiver);
            receiver = null;
        }
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        if (executor != null && !executor.isShutdown() && !executor.isTerminated()) {
            executor.shutdown();
            executor = null;
        }
        // Removes the notification and ends the service; the receiver is unregistered first so no
        // request arrives after this.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The channel must exist before the notification is posted on Android 8 and later.
        createNotificationChannel();
        final Notification notification = buildNotification();
        // From Android 10 the foreground service type must be given explicitly; data sync matches
        // this background measuring work.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            startForeground(foregroundId, notification);
        else
            startForeground(foregroundId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("calculate")) {
                startWork();
            }
        }
        // Sticky restart delivers a null intent, which is ignored, so work resumes only on a new
        // "calculate" start command.
        return Service.START_STICKY;
    }

    private class CalculationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            final String action = intent.getAction();
            if (action == null || !action.equals("calculate")) return;
            final String event = intent.getStringExtra("event");
            if (event == null) return;
            handleAction(event, intent);
        }
    }
}
