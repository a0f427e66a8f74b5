/*
 * Asks the receiver to delete its SIM data with one DELETE of /sim, run through the
 * single-threaded upload loop.
 */
package app.data;

import android.content.Context;

import app.analytics.AnalyticsManager;
import gartetix.http.HttpConnection;
import gartetix.http.HttpResult;
import gartetix.http.SslSocketProvider;
import app.migration2.TransferProgressTracker;

import java.net.InetAddress;

public class SimRemover extends BaseMigrator {

    public SimRemover(Context context, InetAddress address, int port, SslSocketProvider sslSocketProvider, HttpConnection connection, boolean tls, boolean compression, TransferProgressTracker progressListener, String compatibility, boolean showProgress) {
        super(context, address, port, sslSocketProvider, connection, tls, compression, progressListener, compatibility, showProgress);
    }

    @Override
    protected DataType getMigrationType() {
        return DataType.Hidden;
    }

    @Override
    protected AnalyticsManager.DataCategory getStatType() {
        return AnalyticsManager.DataCategory.SIMRemover;
    }

    @Override
    protected boolean uploadChunk(Context context, HttpConnection connection, Chunk state) {
        HttpResult result = connection.deleteSync("/sim");
        // A failed request leaves the chunk unfinished and returns false, so the base loop retries
        // until the limiter refuses and then reports failure. Success finishes the chunk and
        // completes the migrator.
        boolean success = (result.getException() == null);

        state.setTotal(1);
        state.setFinished(success);

        return success;
    }
}
