/*
 * Runs the SIM step through the single-threaded upload loop without sending any data. Its only
 * chunk is marked finished with a total of one, so the loop makes a single call and then
 * completes.
 */
package app.data;

import android.content.Context;

import app.analytics.AnalyticsManager;
import gartetix.http.HttpConnection;
import gartetix.http.SslSocketProvider;
import app.migration2.TransferProgressTracker;

import java.net.InetAddress;

public class SimMigrator extends BaseMigrator {

    public SimMigrator(Context context, InetAddress address, int port, SslSocketProvider sslSocketProvider, HttpConnection connection, boolean tls, boolean compression, TransferProgressTracker progressListener, String compatibility, boolean showProgress) {
        super(context, address, port, sslSocketProvider, connection, tls, compression, progressListener, compatibility, showProgress);
    }

    @Override
    protected DataType getMigrationType() {
        return DataType.SIM;
    }

    @Override
    protected String getName() {
        return "SIM";
    }

    @Override
    protected String getTag() {
        return "sim";
    }

    @Override
    protected AnalyticsManager.DataCategory getStatType() {
        return AnalyticsManager.DataCategory.SIM;
    }

    @Override
    protected boolean uploadChunk(Context context, HttpConnection connection, Chunk state) {
        // Marking the chunk finished ends BaseMigrator's chunk loop after this first call; the
        // connection is never used.
        state.setTotal(1);
        state.setFinished(true);
        return true;
    }
}
