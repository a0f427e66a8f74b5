/*
 * Gathers migration analytics into one AnalyticsEvent and uploads it, with every read and write of
 * that event done on a single-thread executor. Public static entry points check for an installed
 * instance and pass each value to a private post method. The post method queues a task that calls
 * the matching apply method, and because the executor has one thread, tasks run in the order they
 * were submitted. The constructor queues initializeState first, so later tasks see a fresh
 * payload, store and sender. flush queues sendPending, which uploads a copy of the payload and
 * saves it to the EventStore on failure; the next initializeState reloads and resends it. shutdown
 * queues releaseResources and then stops the executor.
 */
package app.analytics;

import android.content.Context;

import app.device2.DeviceInfo;
import app.logging.Logger;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Collects analytics values and sends them from a single background thread.
 */
public class AnalyticsManager {
    /**
     * Set once by install and never cleared, so after shutdown the static methods still pass their
     * null check, but the executor-state checks in the post methods drop their work.
     */
    private static AnalyticsManager instance = null;
    /**
     * Log tag used only by applyKeyValue; the upload callbacks log under their own literal tag.
     */
    private final String tag = "Analytics";
    /**
     * Needed by initializeState to build the EventStore and DeviceInfo; releaseResources clears it
     * as the last step of shutdown.
     */
    private Context context;
    private ExecutorService executor;
    private MetricsSender uploader;
    /**
     * Stays null when EventStore construction throws IOException, and every use below checks for
     * null first.
     */
    private EventStore storage;
    /**
     * Replaced by a new AnalyticsEvent on each initializeState, and only the support-link flag is
     * carried over from the old one.
     */
    private AnalyticsEvent payload;
    /**
     * Set while a sendPending upload is in flight so that a second flush does not start another
     * one. Together with uploadFailed it gates sendPending until initializeState resets both.
     */
    private boolean uploading;
    private boolean uploadFailed;

    /**
     * The executor must exist before initialize runs, because initialize only queues work on a
     * live executor; the queued initializeState is therefore the first task to run.
     */
    private AnalyticsManager(Context context) {
        executor = Executors.newSingleThreadExecutor();
        this.context = context;
        initialize();
    }

    /**
     * The apply methods run only on the executor thread, queued by their post counterparts, and
     * each writes one value into the current payload.
     */
    private void applyCategoryEnabled(DataCategory category, boolean isEnabled) {
        payload.setCategoryEnabled(category, isEnabled);
    }

    private void applyCategoryCount(DataCategory category, long count) {
        payload.setCategoryCount(category, count);
    }

    private void applyTimestamp(long time) {
        payload.setEstimatedTimeRemaining(time);
    }

    /**
     * setUserId's value ends up here and is stored with setMigrationState.
     */
    private void applyUserId(String userId) {
        payload.setMigrationState(userId);
    }

    private void applyCategoryTotal(DataCategory category, long total) {
        payload.setCategorySize(category, total);
    }

    /**
     * setAppVersion's value is stored with setState.
     */
    private void applyAppVersion(String appVersion) {
        payload.setState(appVersion);
    }

    private void applyCategoryName(DataCategory category, String categoryName) {
        payload.setCategoryState(category, categoryName);
    }

    private void applyFlag(boolean s) {
        payload.setSupportLinkTapped(s);
    }

    /**
     * Dispatches on the key. ValueKey has a single constant, so only a key outside it would reach
     * the default branch, which just logs an error.
     */
    private void applyKeyValue(ValueKey key, String o) {
        switch (key) {
            case WiFiSecurityType:
                payload.setWifiSecurityType(o);
                break;
            default:
                Logger.error(tag, "onUpdateValue receives a wrong key-value pair.");
        }
    }

    /**
     * The string passed to sendRawPayload arrives here and is stored with setIos.
     */
    private void applyLabel(String s) {
        payload.setIos(s);
    }

    /**
     * Reinitializes the analytics manager on its background thread.
     * This has no effect if the manager is not installed.
     */
    public static void reinitialize() {
        // Reads the field once into a local, so the null check and the call use the same
        // reference; every static entry point below follows this pattern.
        AnalyticsManager inst = instance;
        if (inst == null) {
            return;
        }
        // Queues initializeState behind any pending tasks. That task starts a fresh payload and
        // resends whatever event the store held.
        inst.initialize();
    }

    private void runIfActive(Runnable task) {
        // Skips the task instead of submitting it to a stopped executor, which would reject it
        // with RejectedExecutionException.
        if (!executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(task);
        }
    }

    private void shutdownAsync() {
        if (!executor.isShutdown() && !executor.isTerminated()) {
            // The release task is queued before shutdown so it runs after all earlier tasks;
            // shutdown then refuses new work but lets the queue drain.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    releaseResources();
                }
            });
            executor.shutdown();
        }
    }

    /**
     * Each post method follows the same pattern: if the executor still accepts work, it captures
     * the arguments in a task that calls the matching apply method, so callers on other threads
     * never touch payload directly.
     */
    private void postCategoryEnabled(final DataCategory category, final boolean isEnabled) {
        if (!executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    applyCategoryEnabled(category, isEnabled);
                }
            });
        }
    }

    private void initialize() {
        if (!executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    initializeState();
                }
            });
        }
    }

    private void sendPendingAsync() {
        if (!executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    sendPending();
                }
            });
        }
    }

    /**
     * Sends the given JSON string as is, apart from the accumulated payload; submitHistogram uses
     * this path.
     */
    private void postRawPayload(final String json) {
        if (!executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    sendRawPayloadNow(json);
                }
            });
        }
    }

    private void postCategoryCount(final DataCategory category, final long count) {
        if (!executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    applyCategoryCount(category, count);
                }
            });
        }
    }

    private void postTimestamp(final long time) {
        if (!executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    applyTimestamp(time);
                }
            });
        }
    }

    private void postUserId(final String userId) {
        if (!executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    applyUserId(userId);
                }
            });
        }
    }

    private void postCategoryTotal(final DataCategory category, final long value) {
        if (!executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    applyCategoryTotal(category, value);
                }
            });
        }
    }

    private void postAppVersion(final String appVersion) {
        if (!executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    applyAppVersion(appVersion);
                }
            });
        }
    }

    private void postCategoryName(final DataCategory category, final String name) {
        if (!executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    applyCategoryName(category, name);
                }
            });
        }
    }

    private void postFlag(final boolean s) {
        if (!executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    applyFlag(s);
                }
            });
        }
    }

    private void postKeyValue(final ValueKey key, final String o) {
        if (!executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    applyKeyValue(key, o);
                }
            });
        }
    }

    private void postLabel(final String s) {
        if (!executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    applyLabel(s);
                }
            });
        }
    }

    /**
     * Queues an upload of the accumulated payload; the result arrives later through the
     * UploadCallback in sendPending.
     */
    public static void flush() {
        AnalyticsManager inst = instance;
        if (inst == null) {
            return;
        }
        inst.sendPendingAsync();
    }

    /**
     * toJson runs on the calling thread, so it uses the histogram's counts at this moment. A null
     * result means no bucket has a nonzero count, and nothing is queued.
     */
    public static void submitHistogram(Histogram histogram) throws Exception {
        AnalyticsManager inst = instance;
        if (inst == null) {
            return;
        }

        String json = histogram.toJson();
        if (json != null) {
            inst.postRawPayload(json);
        }
    }

    /**
     * Records whether a data category is enabled.
     *
     * @param category  the data category
     * @param isEnabled indicates if the data category is enabled.
     */
    public static void setCategoryEnabled(final DataCategory category, final boolean isEnabled) {
        AnalyticsManager inst = instance;
        if (inst == null) {
            return;
        }
        inst.postCategoryEnabled(category, isEnabled);
    }

    /**
     * This and the next three recorders write to payload inside an inline task instead of a
     * post/apply pair, behind the same executor-state check.
     */
    public static void recordCategoryExportTime(final DataCategory category, final double seconds) {
        AnalyticsManager inst = instance;
        if (inst == null) {
            return;
        }
        inst.runIfActive(new Runnable() {
            @Override
            public void run() {
                inst.payload.setCategoryExportTime(category, seconds);
            }
        });
    }

    public static void recordCategoryElapsedTime(final DataCategory category, final double seconds) {
        AnalyticsManager inst = instance;
        if (inst == null) {
            return;
        }
        inst.runIfActive(new Runnable() {
            @Override
            public void run() {
                inst.payload.setCategoryElapsedTime(category, seconds);
            }
        });
    }

    public static void recordCategorySpeed(final DataCategory category, final double bytesPerSecond) {
        AnalyticsManager inst = instance;
        if (inst == null) {
            return;
        }
        inst.runIfActive(new Runnable() {
            @Override
            public void run() {
                inst.payload.setCategorySpeed(category, bytesPerSecond);
            }
        });
    }

    public static void recordCategoryTransferTime(final DataCategory category, final double seconds) {
        AnalyticsManager inst = instance;
        if (inst == null) {
            return;
        }
        inst.runIfActive(new Runnable() {
            @Override
            public void run() {
                inst.payload.setCategoryTransferTime(category, seconds);
            }
        });
    }

    public static void recordCategoryCount(final DataCategory category, final long totalNumberOfItems) {
        AnalyticsManager inst = instance;
        if (inst == null) {
            return;
        }
        inst.postCategoryCount(category, totalNumberOfItems);
    }

    public static void recordTimestamp(final long timeRemaining) {
        AnalyticsManager inst = instance;
        if (inst == null) {
            return;
        }
        inst.postTimestamp(timeRemaining);
    }

    public static void recordMeasurement(final MeasurementPayload measurement) {
        AnalyticsManager inst = instance;
        if (inst == null) {
            return;
        }

        if (!inst.executor.isShutdown() && !instance.executor.isTerminated()) {
            inst.executor.execute(new Runnable() {
                @Override
                public void run() {
                    inst.payload.setMessageSummary(measurement);
                }
            });
        }
    }

    public static void setUserId(final String userId) {
        AnalyticsManager inst = instance;
        if (inst == null) {
            return;
        }

        inst.postUserId(userId);
    }

    public static void addCategoryTotal(final DataCategory category, final long total) {
        AnalyticsManager inst = instance;
        if (inst == null) {
            return;
        }
        inst.postCategoryTotal(category, total);
    }

    public static void setAppVersion(final String appVersion) {
        AnalyticsManager inst = instance;
        if (inst == null) {
            return;
        }
        inst.postAppVersion(appVersion);
    }

    public static void setCategoryName(final DataCategory category, final String categoryName) {
        AnalyticsManager inst = instance;
        if (inst == null) {
            return;
        }
        inst.postCategoryName(category, categoryName);
    }

    public static void setFlag(final boolean s) {
        AnalyticsManager inst = instance;
        if (inst == null) {
            return;
        }
        inst.postFlag(s);
    }

    public static void setWifiSecurityType(final String securityType) {
        AnalyticsManager inst = instance;
        if (inst == null) {
            return;
        }
        // Uses the generic key-value path with the only ValueKey constant.
        inst.postKeyValue(ValueKey.WiFiSecurityType, securityType);
    }

    public static void sendRawPayload(final String sourcePlatformType) {
        AnalyticsManager inst = instance;
        if (inst == null) {
            return;
        }
        // Goes through postLabel, the same queued setter path as the other values.
        inst.postLabel(sourcePlatformType);
    }

    /**
     * Asynchronously tears down the reporting subsystem.
     * This has no effect if the manager is not installed.
     */
    public static void shutdown() {
        AnalyticsManager inst = instance;
        if (inst == null) {
            return;
        }
        // Returns before teardown finishes; tasks already queued still run against the payload
        // first.
        inst.shutdownAsync();
    }

    /**
     * Creates the shared instance if it does not exist yet.
     *
     * @param context the context used by the manager
     */
    public static void install(Context context) {
        // The outer check skips the lock once an instance exists. The inner check stops two racing
        // first callers from each constructing a manager and executor.
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null) {
                    instance = new AnalyticsManager(context);
                }
            }
        }
    }

    public static boolean isInstalled() {
        return instance != null;
    }

    /**
     * Runs as the last executor task. It closes the store and drops the context and sender
     * references but keeps payload.
     */
    private void releaseResources() {
        if (storage != null) {
            storage.close();
            storage = null;
        }
        context = null;
        uploader = null;
    }

    private void initializeState() {
        uploading = false;
        uploadFailed = false;
        // The flag is read from the old payload before that payload is replaced, so it survives
        // reinitialization; on the first run payload is null and the flag starts false.
        boolean supportLinkTapped = payload != null ? payload.isSupportLinkTapped() : false;

        uploader = new MetricsSender();
        payload = new AnalyticsEvent();

        try {
            // IOException leaves storage null, which disables saving and resending for this run;
            // the rest of the setup still happens.
            storage = new EventStore(context);
        } catch (IOException e) {
            storage = null;
        }

        if (storage != null) {
            // The table is created first so loadLatestEvent has a table to read on a first launch.
            // It is then dropped and recreated to empty it, and the loaded event is resent once
            // with a null callback.
            storage.createEventsTable();
            AnalyticsEvent latestEvent = storage.loadLatestEvent();
            storage.dropEventsTable();
            storage.createEventsTable();
            if (latestEvent != null) {
                uploader.sendEvent(latestEvent, null);
            }
        }

        // Device details are written into every new payload, because initializeState recreates it
        // each time.
        DeviceInfo deviceInfo = new DeviceInfo(context);
        payload.setBrand(deviceInfo.getBrand());
        payload.setLocale(deviceInfo.getLocale());
        payload.setModel(deviceInfo.getModel());
        payload.setVersion(deviceInfo.getVersionName());
        payload.setVersionCode(Long.toString(deviceInfo.getVersionCode()));
        payload.setInstallerPackageName(deviceInfo.getInstallerPackage());
        payload.setSupportLinkTapped(supportLinkTapped);
    }

    private void sendPending() {
        // A flush while an upload is running, or after uploadFailed has been set, does nothing.
        if (!uploading && !uploadFailed) {
            uploading = true;
            // The same event object is serialized for sending and, on failure, saved, so the
            // stored event matches the JSON that failed.
            final AnalyticsEvent event = payload.copy();
            final String json = event.toJson();
            uploader.send(json, new UploadCallback() {
                @Override
                public void onFailure() {
                    Logger.error("m2ios", String.format("Failed to send analytics: %s", json));
                    // Saving the unsent event lets the next initializeState load it and send it
                    // again.
                    uploading = false;
                    uploadFailed = true;
                    if (storage != null) {
                        storage.saveEvent(event);
                    }
                }

                @Override
                public void onSuccess() {
                    Logger.info("m2ios", String.format("Sent analytics: %s", json));
                    uploading = false;
                    uploadFailed = true;
                    if (storage != null) {
                        // Dropping the table discards any saved event; initializeState recreates
                        // the table on its next run.
                        storage.dropEventsTable();
                    }
                }
            });
        }
    }

    private void sendRawPayloadNow(final String json) {
        // The result is only logged, with no saving or retry, unlike sendPending.
        uploader.send(json, new UploadCallback() {
            @Override
            public void onFailure() {
                Logger.error("m2ios", "Failed to send analytics: " + json);
            }

            @Override
            public void onSuccess() {
                Logger.info("m2ios", "Sent analytics: " + json);
            }
        });
    }

    /**
     * Category keys accepted by the per-category setters, passed unchanged to AnalyticsEvent.
     */
    public enum DataCategory {
        Messages,
        Contacts,
        Calendars,
        Bookmarks,
        Accounts,
        Photos,
        Videos,
        Files,
        AccessibilitySettings,
        DisplaySettings,
        WhatsApp,
        Apps,
        SIM,
        SIMRemover,
        CallHistory,
        GarviBex
    }

    /**
     * Keys accepted by applyKeyValue.
     */
    private enum ValueKey {
        WiFiSecurityType
    }
}
