/*
 * Uploads photos, read in batches from a MediaCursorReader, over the given HTTP connection.
 * estimateDataSize creates the reader and must run before nextChunk. nextChunk turns each batch
 * into either a single-asset state, sent as ranged PUTs of up to 4 MiB, or a multi-asset state,
 * sent as one multipart PUT. uploadChunk dispatches on the state type and, after a failed attempt,
 * reopens the consumed streams so the retry starts over. A photo and video pair keep a weak
 * sibling link, through which the one finishing last submits both libraries' histograms.
 */
package app.data;

import android.content.Context;

import app.analytics.AnalyticsManager;
import app.analytics.Histogram;
import media.query.MediaCursorReader;
import media.query.MediaItem;
import gartetix.http.ContentDisposition;
import gartetix.http.ContentRange;
import gartetix.http.HttpConnection;
import gartetix.http.HttpResult;
import gartetix.http.MultipartBody;
import gartetix.http.MultipartPart;
import gartetix.http.SslSocketProvider;
import app.migration2.TransferProgressTracker;
import util.MapMerger;
import app.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PhotoMigrator extends Migrator {

    /**
     * Several assets sent as one body; the total counts every asset read, including any left out
     * of the body because they could not be opened.
     */
    private class AssetBatchState extends Chunk {
        private MediaItem[] assets;
        private MultipartBody batch;

        private AssetBatchState(MediaItem[] assets, MultipartBody batch) {
            super(false);
            this.assets = assets;
            this.batch = batch;
            super.setTotal(assets.length);
        }
    }

    private class SingleAssetState extends Chunk {
        private MediaItem asset;
        private InputStream stream;

        private SingleAssetState(MediaItem asset, InputStream stream) {
            super(false);
            this.asset = asset;
            this.stream = stream;
            super.setTotal(1);
        }
    }

    protected MediaCursorReader library;
    /**
     * Cursor position for the next readBatch call, replaced by the value the reader writes back
     * through its out parameter.
     */
    private int offset;
    /**
     * Weak link to the paired migrator, set only with metrics enabled and cleared once sendMetrics
     * has run, so neither migrator keeps the other alive.
     */
    private WeakReference sibling;


    public PhotoMigrator(Context context, InetAddress address, int port, SslSocketProvider sslSocketProvider, HttpConnection connection, boolean tls, boolean compression, TransferProgressTracker progressListener, String compatibility, boolean showProgress) {
        super(context, address, port, sslSocketProvider, connection, tls, compression, progressListener, compatibility, showProgress);
    }

    /**
     * Opens each asset and wraps it as a part keyed by "/" plus its id and sized by the stream's
     * available() count. Assets whose stream is null, or whose size query throws, are left out, so
     * the body can hold fewer parts than assets, or none.
     */
    private MultipartBody buildAssetBatch(Context context, MediaItem[] assets) {
        List<MultipartPart> parts = new ArrayList<>();

        for (MediaItem asset : assets) {
            String id = "/" + asset.getId();
            String mimeType = asset.getMimeType();
            String name = asset.getDisplayName();
            String containerName = asset.getBucket();
            String path = asset.getPath();

            InputStream stream = library.openStream(context, asset);
            if (stream == null)
                continue;

            int size;

            try {
                size = stream.available();
            } catch (IOException ex) {
                Logger.error("photolibrary", "will skip an asset due to io failure. error=" + ex);
                try {
                    stream.close();
                } catch (IOException ignored) {}
                continue;
            }

            MultipartPart part = new MultipartPart(id, mimeType, name, containerName, path, null, stream, size);
            parts.add(part);
        }

        return new MultipartBody(parts.toArray(new MultipartPart[0]));
    }

    /**
     * Merge function that sums the two readers' counts for the same bucket.
     */
    private static Integer add(Integer a, Integer b) {
        return a + b;
    }

    /**
     * Returns true both on success and when the asset is skipped, so only a failed request makes
     * the caller retry.
     */
    private boolean transferSingleAsset(HttpConnection connection, Chunk state, MediaItem asset, InputStream stream) {
        String id = "/" + asset.getId();
        String mimeType = asset.getMimeType();
        String name = asset.getDisplayName();
        String containerName = asset.getBucket();
        String path = asset.getPath();

        ContentDisposition  contentDisposition = new ContentDisposition(name, containerName, path);
        asset.getSize();

        long size;
        try {
            size = stream.available();
        } catch (IOException ex) {
            Logger.error("photolibrary", "will skip an asset due to io failure. error=" + ex);
            try {
                stream.close();
            } catch (IOException ignored) {}
            return true;
        }

        // For example, a 10 MiB stream is sent as ranges of 4, 4 and 2 MiB at offsets 0, 4 MiB and
        // 8 MiB; anything up to 4 MiB goes as one range covering its whole size.
        long chunkSize = Math.min(4 * 1024 * 1024L, size);
        // A stream whose length differs from the recorded asset size is sent in one piece, without ranges.
        boolean sizeMismatch = (size != 0 && asset.getSize() == size) ? false : true;
        // An empty stream also counts as a mismatch. A mismatched asset is sent only when
        // isEncrypted is true; otherwise it is closed and skipped.
        if (sizeMismatch && !isEncrypted()) {
            try {
                stream.close();
            } catch (IOException ignored) {}
            return true;
        }

        InputStream iostream = wrapStream(stream);
        if (!sizeMismatch) {
            long offset = 0;
            long remaining = size;
            long transferred = 0;
            while (remaining > 0) {
                HttpResult result = connection.putStreamSync(id, mimeType, null, new ContentRange(offset, chunkSize, size), contentDisposition, null, null, null, iostream);
                // A failed range returns false without closing the stream; uploadChunk then opens
                // a fresh stream for the next attempt.
                if (result.getException() != null) return false;
                offset += chunkSize;
                remaining -= chunkSize;
                chunkSize = Math.min(remaining, 4 * 1024 * 1024L);
                HttpResult response = result;
                // Sums the lengths reported by the responses, not the bytes sent.
                transferred += response.getResponse().getLength();
                recordResult(response);
            }
            state.setTransferred(transferred);
        } else {
            HttpResult result = connection.putStreamSync(id, mimeType, null, null, contentDisposition, null, null, null, iostream);
            if (result.getException() != null) return false;
            recordResult(result);
        }

        return true;
    }

    /**
     * Sends the whole multipart body in one PUT to "/" with a range covering all of it, and stores
     * the response length as the chunk's transferred amount.
     */
    private boolean transferBatch(HttpConnection connection, Chunk state, MultipartBody batch) {
        long size = batch.getLength();
        String mimeType = batch.getContentType();
        InputStream stream = batch.openStream();

        HttpResult result = connection.putStreamSync("/", mimeType, null, new ContentRange(0, size, size), null, null, null, null, stream);
        if (result.getException() != null)
            return false;

        state.setTransferred(result.getResponse().getLength());
        recordResult(result);

        return true;
    }

    @Override
    protected DataType getMigrationType() {
        return DataType.Image;
    }

    @Override
    protected String getName() {
        return "Photos";
    }

    @Override
    protected String getTag() {
        return "photolibrary_image";
    }

    @Override
    protected AnalyticsManager.DataCategory getStatType() {
        return AnalyticsManager.DataCategory.Photos;
    }

    /**
     * With compression, the reader's batch limit becomes 4 MiB and 1024 bytes per asset are added
     * to the estimate. For example, 100 assets totalling 50,000,000 bytes give 50,102,400. The
     * asset count is returned through quantity[0].
     */
    @Override
    protected long estimateDataSize(Context context, long[] quantity) {
        long[] size = new long[1];

        boolean compression = isCompressionEnabled();
        boolean capture = isMetricsEnabled();

        this.library = new MediaCursorReader(capture);
        this.library.queryCursor(context);

        if (compression)
            library.setBatchBytes(4 * 1024 * 1024L);

        long count = library.queryCount(context, size);

        long result = size[0];
        if (compression)
            result += count * (1024);

        quantity[0] = count;

        return result;
    }

    /**
     * An empty read returns a bare Chunk built with true, which uploadChunk matches to neither
     * state type. A batch of one asset is sent on its own so that it can use ranged uploads.
     */
    @Override
    protected Chunk nextChunk(Context context) {
        int[] target = new int[1];
        MediaItem[] assets = this.library.readBatch(context, this.offset, target);
        this.offset = target[0];

        if (assets == null || assets.length == 0)
            return new Chunk(true);

        this.library.flushStats();

        if (assets.length == 1) {
            InputStream stream = this.library.openStream(context, assets[0]);
            if (stream == null)
                addSkippedBytes(1);
            return new SingleAssetState(assets[0], stream);
        }

        MultipartBody batch = buildAssetBatch(context, assets);
        // Counts the assets left out of the body; for example, 5 assets of which 3 opened records
        // 2.
        addSkippedBytes(assets.length - batch.getPartCount());
        return new AssetBatchState(assets, batch);
    }

    // Metrics of the photo/video pair are sent once, by whichever of the two finishes last.
    @Override
    protected void sendMetrics() {
        // Without a reader there is nothing to report. If the sibling is gone or still running,
        // this migrator clears its link and returns, leaving the report to the sibling when it
        // finishes. With no sibling set, which is the case when metrics are off, nothing is sent.
        if (this.library == null) {
            this.sibling = null;
            return;
        }

        PhotoMigrator photo = null;
        if (this.sibling != null) {
            photo = (PhotoMigrator) this.sibling.get();
            if (photo == null || photo.isRunning()) {
                this.sibling = null;
                return;
            }
        }
        if (photo == null)
            return;

        PhotoMigrator primary = null;
        PhotoMigrator secondary;
        // The primary is whichever of the pair is not a VideoMigrator, so the photo reader always
        // comes from the photo migrator.
        if (this instanceof VideoMigrator) {
            primary = photo;
            secondary = this;
        } else {
            primary = this;
            secondary = (VideoMigrator) photo;
        }

        MediaCursorReader photoReader = primary.getLibrary();
        MediaCursorReader videoReader = secondary.getLibrary();

        // Each submission sits in its own try block, so one failure does not stop the others.
        try {
            // Each bucket becomes one histogram sample: its asset count, with counts from both
            // readers for the same bucket combined by add.
            Map<String, Integer> map = MapMerger.merge(photoReader.getBucketMap(), videoReader.getBucketMap(), (a, b) -> add(a, b));
            if (map.size() > 0) {
                Histogram histogram = Histogram.create(Histogram.HistogramMetric.PhotoLibraryAssetsPerAlbum);
                for (int n : map.values())
                    histogram.add(n);
                AnalyticsManager.submitHistogram(histogram);
            }
        } catch (Exception ex) {
            Logger.warn("analytics", "Failed to send metrics for photo library assets per album. error=" + ex);
        }

        try {
            Histogram histogram = photoReader.getHistogram();
            if (histogram != null)
                AnalyticsManager.submitHistogram(histogram);
        } catch (Exception ex) {
            Logger.warn("analytics", "Failed to send metrics for photo size distribution. error=" + ex);
        }

        try {
            Histogram histogram = videoReader.getHistogram();
            if (histogram != null)
                AnalyticsManager.submitHistogram(histogram);
        } catch (Exception ex) {
            Logger.warn("analytics", "Failed to send metrics for video size distribution. error=" + ex);
        }

        this.sibling = null;
    }

    @Override
    protected boolean uploadChunk(Context context, HttpConnection connection, Chunk state) {
        boolean result = false;

        if (state instanceof SingleAssetState) {
            SingleAssetState req = (SingleAssetState) state;

            MediaItem asset = req.asset;
            InputStream stream = req.stream;

            // A missing stream means the asset could not be opened; it is logged and reported as
            // done so that no retry happens.
            if (stream == null) {
                Logger.error("photolibrary", "The system failed to load an asset and will skip this asset.");
                return true;
            }

            result = transferSingleAsset(connection, state, asset, stream);
            // The failed attempt consumed the stream, so a new one is opened for the retry. If
            // that also fails, the asset is given up and true stops the retries.
            if (!result) {
                req.stream = this.library.openStream(context, asset);
                if (req.stream == null) {
                    Logger.error("photolibrary", "failed to transfer assets because could not export assets with the current context.");
                    return true;
                }
            }

            return result;
        }

        if (state instanceof AssetBatchState) {
            AssetBatchState req = (AssetBatchState) state;

            MultipartBody batch = req.batch;
            // A body with no parts is logged and reported as done.
            if (batch.getPartCount() == 0) {
                Logger.error("photolibrary", "The system failed to load assets and will skip these assets.");
                return true;
            }

            result = transferBatch(connection, state, batch);
            // The parts' streams were consumed, so the body is rebuilt from the stored asset list
            // before the retry; an empty rebuild gives up on the batch.
            if (!result) {
                req.batch = buildAssetBatch(context, req.assets);
                if (req.batch.getPartCount() == 0) {
                    Logger.error("photolibrary", "failed to transfer assets because could not export assets with the current context.");
                    return true;
                }
            }

            return result;
        }

        // Any other chunk type, such as the bare chunk from nextChunk, gives false.
        return result;
    }

    protected MediaCursorReader getLibrary() {
        return this.library;
    }

    /**
     * Does nothing when metrics are off, so sendMetrics then finds no sibling and sends no pair
     * metrics.
     */
    public void setSibling(PhotoMigrator sibling) {
        if (!isMetricsEnabled())
            return;

        this.sibling = new WeakReference(sibling);
    }
}
