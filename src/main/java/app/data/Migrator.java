package app.data;

import android.content.Context;

import app.analytics.AnalyticsManager;
import app.io.BufferedUploadStream;
import app.metrics.Stopwatch;
import app.migration2.AttemptLimiter;
import app.migration2.ImportStats;
import app.migration2.MigratorStates;
import app.migration2.TransferProgressTracker;
import gartetix.http.HttpConnection;
import gartetix.http.HttpResponse;
import gartetix.http.HttpResult;
import gartetix.http.ProgressListener;
import gartetix.http.SslSocketProvider;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Runs one data type's migration: an optional reader thread produces chunks and a writer thread
 * uploads them, handing each chunk over through one pending slot.
 */
public abstract class Migrator {
    private final Context context;

    private final InetAddress address;

    private final int port;

    private final SslSocketProvider credentials;

    private final HttpConnection sessionTemplate;

    private final boolean compressionEnabled;

    private final boolean encrypted;

    private final DataType migrationType;

    private final TransferProgressTracker progressListener;

    private final AttemptLimiter retryPolicy;

    private final String accountId;

    private final boolean metricsEnabled;

    private final int bufferSize;

    private final ReentrantReadWriteLock stateLock;

    private final ReentrantReadWriteLock pendingLock;

    private final ExecutorService readerExecutor;

    private final ExecutorService writerExecutor;

    private Chunk pendingChunk;

    private boolean cancelled;

    private boolean running;

    private double transferTime;

    private double prepareTime;

    private double readTime;

    private Stopwatch stopwatch;

    private long estimatedCount;

    private long sentCount;

    private long estimatedBytes;

    private long uploadedBytes;

    private double bytesRead;

    private double bytesWritten;

    private double uploadDuration;

    private double itemCount;

    private double deduplicatedBytes;

    private double overheadBytes;

    private long skippedBytes;

    private long migratorState;

    public Migrator(Context context, InetAddress server, int port, SslSocketProvider credentials,
            HttpConnection template, boolean compression, boolean encrypted,
            TransferProgressTracker listener, String accountId, boolean sendMetrics) {
        this.context = context;
        this.address = server;
        this.port = port;
        this.credentials = credentials;
        this.sessionTemplate = template;
        this.compressionEnabled = compression;
        this.encrypted = encrypted;
        this.progressListener = listener;
        this.accountId = accountId;
        // Metrics are kept only when analytics is installed as well as requested.
        this.metricsEnabled = AnalyticsManager.isInstalled() && sendMetrics;
        this.migrationType = this.getMigrationType();
        // Wrapped streams use the template's send buffer size, or 16 KiB if there is no template.
        this.bufferSize = template != null ? template.getSendBufferSize() : 16384;
        this.retryPolicy = new AttemptLimiter();

        // Initialize concurrency primitives.
        this.stateLock = new ReentrantReadWriteLock();
        // Single-threaded migrators get no pending lock or reader, yet runUploads still waits for
        // a pending chunk.
        if (isSingleThreaded()) {
            this.pendingLock = null;
            this.readerExecutor = null;
        } else {
            this.pendingLock = new ReentrantReadWriteLock();
            this.readerExecutor = Executors.newSingleThreadExecutor();
        }
        this.writerExecutor = Executors.newSingleThreadExecutor();
    }

    protected String getName() {
        return null;
    }

    protected String getAccountId() {
        return this.accountId;
    }

    protected abstract DataType getMigrationType();

    protected boolean isEncrypted() {
        return this.encrypted;
    }

    protected boolean isCompressionEnabled() {
        return this.compressionEnabled;
    }

    protected boolean isRunning() {
        this.stateLock.readLock().lock();
        boolean running = this.running;
        this.stateLock.readLock().unlock();
        return running;
    }

    protected boolean isCancelled() {
        this.stateLock.readLock().lock();
        boolean cancelled = this.cancelled;
        this.stateLock.readLock().unlock();
        return cancelled;
    }

    protected void recordResult(HttpResult result) {
        // Failed requests add nothing to the statistics.
        if (result.getException() != null)
            return;

        HttpResponse response = result.getResponse();
        // uploadedBytes feeds the progress state and the bandwidth in publishStats.
        this.uploadedBytes += response.getLength();

        this.bytesRead += response.getMinimum();
        this.bytesWritten += response.getMaximum();
        this.uploadDuration += response.getMean();
        this.itemCount += response.getMedian();

        this.deduplicatedBytes += response.getStdDev();
        this.overheadBytes += response.getVariance();
    }

    protected void recordSent(Chunk chunk) {
        this.sentCount += chunk.getTotal();
    }

    protected long estimateDataSize(Context context, long count[]) {
        return 0;
    }

    protected boolean prepare(Context context, HttpConnection session) {
        return true;
    }

    /**
     * Estimates the size on the calling thread before the worker threads start, so subclass setup
     * in estimateDataSize is done first.
     */
    public void start() {
        // Start the overall transfer timer.
        stopwatch = new Stopwatch();
        stopwatch.start();

        // This field is written here without stateLock.
        running = true;

        long[] count = {
                0
        };

        // Estimate data size to report progress.
        Stopwatch timer = new Stopwatch();
        timer.start();
        this.estimatedBytes = estimateDataSize(context, count);
        this.estimatedCount = count[0];
        prepareTime = prepareTime + timer.getElapsedSeconds();

        this.progressListener.addBytes(estimatedBytes);
        AnalyticsManager.setCategoryEnabled(getStatType(), true);
        AnalyticsManager.recordCategoryCount(getStatType(), estimatedCount);
        new StringBuilder().append("did estimate data size. bytes=").append(estimatedBytes);

        if (readerExecutor != null) {
            readerExecutor.execute(new Runnable() {
                public void run() {
                    uploadItems(context);
                    shutdownReader();
                }
            });
        }

        // runUploads implements the consumers.
        writerExecutor.execute(new Runnable() {
            public void run() {
                runUploads(context);
                shutdownWriter();
                publishStats();
            }
        });
    }

    private void uploadItems(Context context) {
        while (isRunning()) {
            Chunk chunk = nextChunk(context);
            // Wait until the consumer has taken the previous chunk.
            boolean ready = false;
            // Spins until the slot is empty; reads are locked so the consumer's clear is seen. A
            // stopped migrator's consumer takes nothing more, so the reader ends then.
            while (!ready) {
                if (!isRunning())
                    return;
                this.pendingLock.readLock().lock();
                if (this.pendingChunk == null) {
                    ready = true;
                }
                this.pendingLock.readLock().unlock();
            }
            this.pendingLock.writeLock().lock();
            this.pendingChunk = chunk;
            this.pendingLock.writeLock().unlock();

            // The finished chunk is still handed over so the consumer can stop too.
            if (chunk.isFinished())
                break;
        }
    }

    protected void runUploads(Context context) {
        // Uses the shared template when there is one; otherwise each call builds a new connection.
        HttpConnection session = createSession();

        boolean ready = false;
        Stopwatch timer = new Stopwatch();
        do {
            ready = prepare(context, session);
            if (session.isClosed()) {
                session = createSession();
            }
        } while (!ready && isRunning() && this.retryPolicy.allowAttempt());

        Chunk chunk = null;
        while (ready && isRunning()) {
            // Wait for next batch of work.
            timer.start();
            ready = false;
            // Spins until the reader has filled the slot; the time spent waiting is added to
            // readTime. A stop ends the wait, as the reader then produces nothing more.
            while (!ready && isRunning()) {
                this.pendingLock.readLock().lock();
                if (this.pendingChunk != null) {
                    ready = true;
                }
                this.pendingLock.readLock().unlock();
            }
            if (!ready)
                break;
            readTime += timer.getElapsedSeconds();
            this.pendingLock.writeLock().lock();
            chunk = this.pendingChunk;
            // Clearing the slot lets the reader produce the next chunk while this one uploads.
            this.pendingChunk = null;
            this.pendingLock.writeLock().unlock();

            if (chunk.isFinished()) {
                break;
            }

            ready = false;
            do {
                ready = uploadChunk(context, session, chunk);
                // A connection closed by a failed attempt is replaced before the next retry.
                if (session.isClosed()) {
                    session = createSession();
                }
            } while (!ready && isRunning() && this.retryPolicy.allowAttempt());

            if (ready) {
                recordSent(chunk);
            }
            // Retries are counted per chunk; a chunk that runs out of retries still reports its
            // bytes and ends the loop, so the migrator fails.
            this.retryPolicy.reset();
            getProgressListener().recordBytes(chunk.getTransferred());
        }

        // Counts as complete when no chunk was taken or the finished marker arrived; leaving early
        // because of stop() counts as failed.
        if (chunk == null || chunk.isFinished()) {
            this.loadMigratorState(session);
            onCompleted(context);
        } else {
            onFailed(context);
        }

        if (metricsEnabled) {
            sendMetrics();
        }

        cleanup();
        new StringBuilder().append("did finish upload scheduler. migrator=").append(this);
    }

    protected void sendMetrics() {
    }

    protected boolean isReady(Context context, HttpConnection session) {
        return true;
    }

    public void stop(boolean cancel) {
        this.stateLock.writeLock().lock();
        // Both loops check isRunning, so this stops the producer and consumer after their current
        // step.
        running = false;
        cancelled = cancel;
        this.stateLock.writeLock().unlock();
    }

    protected abstract boolean uploadChunk(Context context, HttpConnection session, Chunk chunk);

    protected boolean isSingleThreaded() {
        return false;
    }

    protected void addReadTime(double value) {
        readTime = readTime + value;
    }

    protected void addPrepareTime(double value) {
        prepareTime = prepareTime + value;
    }

    protected boolean isMetricsEnabled() {
        return this.metricsEnabled;
    }

    protected void cleanup() {
    }

    protected void onCompleted(Context context) {
        this.progressListener.onTaskFinished();
        AnalyticsManager.setCategoryName(getStatType(), "completed");
    }

    protected void addSkippedBytes(long value) {
        skippedBytes = skippedBytes + value;
    }

    protected HttpConnection createSession() {
        if (this.sessionTemplate != null)
            return this.sessionTemplate;

        HttpConnection session = new HttpConnection(this.address, this.port);
        session.setSocket(this.credentials.createSocket());
        session.setKeepAlive(false);
        ProgressForwarder progress = new ProgressForwarder();
        session.setListener(progress);
        return session;
    }

    protected InputStream wrapStream(InputStream stream) {
        return new BufferedUploadStream(stream, bufferSize);
    }

    protected Chunk nextChunk(Context context) {
        return null;
    }

    protected void onFailed(Context context) {
        AnalyticsManager.setCategoryName(getStatType(), "failed");
        // A migrator still running gave up on an upload; one stopped by stop() reports nothing.
        if (isRunning())
            this.progressListener.onTaskFailed();
    }

    protected abstract AnalyticsManager.DataCategory getStatType();

    /**
     * Synchronized because getSummary can run on another thread while the writer calls this at the
     * end.
     */
    private synchronized void publishStats() {
        if (stopwatch != null) {
            transferTime += stopwatch.getElapsedSeconds();
            // The stopwatch is cleared so transfer time is added only once.
            stopwatch = null;
        }

        double uploadBandwidth = 0;
        if (uploadedBytes > 0)
            uploadBandwidth = uploadedBytes / uploadDuration;

        AnalyticsManager.addCategoryTotal(getStatType(), uploadedBytes);
        AnalyticsManager.recordCategoryElapsedTime(getStatType(), transferTime);
        AnalyticsManager.recordCategoryExportTime(getStatType(), readTime);
        AnalyticsManager.recordCategoryTransferTime(getStatType(), uploadDuration);
        AnalyticsManager.recordCategorySpeed(getStatType(), uploadBandwidth);
    }

    public TransferEstimate getSummary() {
        publishStats();
        double net = this.bytesRead - this.deduplicatedBytes;
        double loss = this.bytesWritten + uploadDuration - this.overheadBytes;
        loss = Math.max(0, loss);
        return new TransferEstimate(getName(), this.estimatedCount, this.uploadedBytes, transferTime,
                prepareTime, readTime, net - uploadDuration,
                this.deduplicatedBytes, uploadDuration, loss, this.overheadBytes);
    }

    private void shutdownReader() {
        try {
            this.readerExecutor.shutdown();
        } catch (Exception e) {
        }
    }

    private void shutdownWriter() {
        try {
            this.writerExecutor.shutdown();
        } catch (Exception e) {
        }
    }

    private class ProgressForwarder implements ProgressListener {
        @Override
        public void onProgress(long diff) {
            progressListener.recordBytes(diff);
        }
    }

    protected void loadMigratorState(HttpConnection session) {
        String tag = getTag();
        // Migrators without a tag skip fetching the server state.
        if (tag == null || tag.isEmpty())
            return;

        HttpResult ret = session.getSync("/migrator");
        if (ret.getException() != null) {
            return;
        }

        byte[] data = ret.getResponse().getBody();
        if (data == null || data.length == 0)
            return;

        MigratorStates states = new MigratorStates(data);
        ImportStats stats = states.getMigrator(tag);
        if (stats == null)
            return;

        // Only the import error count from the server is kept; it is reported through getState.
        this.migratorState = stats.getImportErrorCount();
    }

    protected String getTag() {
        return "";
    }

    protected TransferProgressTracker getProgressListener() {
        return this.progressListener;
    }

    protected AttemptLimiter getRetryPolicy() {
        return this.retryPolicy;
    }

    public DataCount getState() {
        return new DataCount(this.migrationType, this.uploadedBytes, this.estimatedBytes,
                this.sentCount, this.estimatedCount, this.migratorState, this.skippedBytes);
    }
}
