/*
 * Uploads the device's display settings as one JSON payload in a single synchronous PUT, through
 * BaseMigrator hooks. The estimate is fixed at one item and 1024 bytes. uploadChunk reads, times
 * and sends the settings in one call, and it marks the chunk finished both after a send and when
 * there is no data.
 */
package app.data;

import android.content.Context;

import java.net.InetAddress;

import app.analytics.AnalyticsManager;
import app.storage.DisplayProvider;
import app.metrics.Stopwatch;
import app.migration2.TransferProgressTracker;
import gartetix.http.HttpConnection;
import gartetix.http.HttpResult;
import gartetix.http.SslSocketProvider;

public class DisplaySettingsTask extends BaseMigrator {

    public DisplaySettingsTask(Context applicationContext, InetAddress address, int port, SslSocketProvider socketProvider, HttpConnection httpConnection, boolean appCenterEnabled
            , boolean garteTixRemoteLoggingEnabled, TransferProgressTracker transferProgressTracker, String accountId, boolean accountDefault) {
        super(applicationContext, address, port, socketProvider, httpConnection, appCenterEnabled, garteTixRemoteLoggingEnabled, transferProgressTracker, accountId, accountDefault);
    }

    @Override
    protected String getName() {
        return "Display Settings";
    }

    @Override
    protected DataType getMigrationType() {
        return DataType.Display;
    }

    @Override
    protected long estimateDataSize(Context context, long[] totalCount) {
        // Fixed values; the display settings are not read until uploadChunk.
        totalCount[0] = 1;
        return 1024;
    }

    @Override
    protected boolean uploadChunk(final Context context, final HttpConnection httpConnection, final Chunk chunk) {
        Stopwatch readTimer = new Stopwatch();
        readTimer.start();
        byte[] response = new DisplayProvider().getDisplayInfo().getRawData();
        // addReadTime receives only the time spent reading from the provider, not the upload time.
        addReadTime(readTimer.getElapsedSeconds());
        // Null data finishes the chunk and reports success without sending a request.
        if (response == null) {
            chunk.setFinished(true);
            return true;
        }

        HttpResult result = httpConnection.putBytesSync("/",
                "application/vnd.com.apple.gartetix.setting.display+json", response);
        // A transport exception returns false and leaves the chunk unfinished.
        if (result.getException() != null) {
            return false;
        }
        // On success the single item counts as the whole total.
        chunk.setTotal(1);
        chunk.setTransferred(result.getResponse().getLength());
        chunk.setFinished(true);

        recordResult(result);

        return true;
    }

    @Override
    protected AnalyticsManager.DataCategory getStatType() {
        return AnalyticsManager.DataCategory.DisplaySettings;
    }

    @Override
    protected String getTag() {
        return "display_setting";
    }
}
