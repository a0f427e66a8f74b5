/*
 * Runs one migrator's upload on a single session. It waits until the receiver is ready, then
 * uploads chunks one at a time, retrying each under the retry policy. At the end it reports
 * failure or completion, sends metrics and cleans up. Subclasses supply uploadChunk, and each call
 * fills in a fresh Chunk whose finished flag ends the run.
 */
package app.data;

import android.content.Context;

import app.metrics.Stopwatch;
import app.migration2.AttemptLimiter;
import app.migration2.TransferProgressTracker;
import gartetix.http.HttpConnection;
import gartetix.http.SslSocketProvider;

import java.net.InetAddress;

public abstract class BaseMigrator extends Migrator {

    public BaseMigrator(Context context, InetAddress address, int port, SslSocketProvider sslSocketProvider, HttpConnection connection, boolean tls, boolean compression, TransferProgressTracker progressListener, String compatibility, boolean showProgress) {
        super(context, address, port, sslSocketProvider, connection, tls, compression, progressListener, compatibility, showProgress);
    }

    @Override
    protected boolean isSingleThreaded() {
        return true;
    }

    @Override
    protected void runUploads(Context context) {
        HttpConnection connection = createSession();
        TransferProgressTracker progressListener = getProgressListener();
        Chunk state = null;
        AttemptLimiter attemptLimiter = getRetryPolicy();

        boolean result = false;

        Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();

        // Polls isReady with no attempt limit and opens a new session whenever the old one was
        // closed; the time spent here is recorded as preparation time.
        while (!result) {
            result = isReady(context, connection);
            if (connection.isClosed())
                connection = createSession();
        }

        addPrepareTime(stopwatch.getElapsedSeconds());

        while (result) {
            if (!isRunning())
                break;

            state = new Chunk(false);

            // Retries the same chunk until it succeeds, the migrator stops, or the limiter refuses
            // another attempt. A refused attempt leaves result false, which also ends the outer
            // loop.
            while (true) {
                result = uploadChunk(context, connection, state);
                if (connection.isClosed())
                    connection = createSession();
                if (result || !isRunning() || !attemptLimiter.allowAttempt())
                    break;
            }

            if (result)
                recordSent(state);

            // Reset after every chunk, so each chunk gets a full set of attempts.
            attemptLimiter.reset();

            progressListener.recordBytes(state.getTransferred());

            if (state.isFinished())
                break;
        }

        new StringBuilder().append("did finish single scheduler. migrator=").append(this);

        // An unfinished chunk counts as failure. State is still null only when the migrator
        // stopped before its first chunk, and that case takes the completion branch.
        if (state != null && !state.isFinished()) {
            onFailed(context);
        } else {
            loadMigratorState(connection);
            onCompleted(context);
        }

        if (isMetricsEnabled())
            sendMetrics();

        cleanup();
    }
}
