/*
 * Uploads the device's accessibility settings as a single JSON payload in one synchronous PUT,
 * plugging into BaseMigrator through overridden hooks. The estimate always reports one item of
 * 1024 bytes. uploadChunk reads the settings, times the read and sends them in one pass, so one
 * chunk carries the whole transfer.
 */
package app.data;

import android.content.Context;

import java.net.InetAddress;

import app.analytics.AnalyticsManager;
import app.metrics.Stopwatch;
import app.migration2.TransferProgressTracker;
import app.storage.AccessibilityProvider;
import gartetix.http.HttpConnection;
import gartetix.http.HttpResult;
import gartetix.http.SslSocketProvider;

public class AccessibilitySettingsTask extends BaseMigrator {

    public AccessibilitySettingsTask(Context applicationContext, InetAddress address, int port, SslSocketProvider socketProvider, HttpConnection httpConnection, boolean appCenterEnabled
            , boolean garteTixRemoteLoggingEnabled, TransferProgressTracker transferProgressTracker, String accountId, boolean accountDefault) {
        super(applicationContext, address, port, socketProvider, httpConnection, appCenterEnabled, garteTixRemoteLoggingEnabled, transferProgressTracker, accountId, accountDefault);
    }

    @Override
    protected String getName() {
        return "AX Settings";
    }

    @Override
    protected DataType getMigrationType() {
        return DataType.Accessibility;
    }

    @Override
    protected long estimateDataSize(Context context, long[] totalCount) {
        // Fixed estimate that is not measured here; the settings are first read in uploadChunk.
        totalCount[0] = 1;
        return 1024;
    }

    @Override
    protected boolean uploadChunk(final Context context, final HttpConnection httpConnection, final Chunk chunk) {
        Stopwatch readTimer = new Stopwatch();
        readTimer.start();
        byte[] response = new AccessibilityProvider().getAccessibilityInfo().getRawData();
        // Only the provider read is timed, so network time is kept out of addReadTime.
        addReadTime(readTimer.getElapsedSeconds());
        // No settings data ends the task as done rather than as a failure, and nothing is sent.
        if (response == null) {
            chunk.setFinished(true);
            return true;
        }

        HttpResult result = httpConnection.putBytesSync("/",
                "application/vnd.com.apple.gartetix.setting.accessibility+json", response);
        // A transport failure returns false without marking the chunk finished, so it stays open
        // for the caller.
        if (result.getException() != null) {
            return false;
        }
        chunk.setTotal(1);
        chunk.setTransferred(result.getResponse().getLength());
        chunk.setFinished(true);

        recordResult(result);

        return true;
    }



    @Override
    protected AnalyticsManager.DataCategory getStatType() {
        return AnalyticsManager.DataCategory.AccessibilitySettings;
    }

    @Override
    protected String getTag() {
        return "accessibility_setting";
    }
}
