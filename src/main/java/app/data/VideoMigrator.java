/*
 * Uploads videos with the photo migrator's batching, ranged and multipart logic, changing only the
 * reader, names and categories. As the video half of a pair, it supplies the secondary library
 * when the pair's metrics are sent.
 */
package app.data;

import android.content.Context;

import app.analytics.AnalyticsManager;
import media.query.VideoCursorReader;
import gartetix.http.HttpConnection;
import gartetix.http.SslSocketProvider;
import app.migration2.TransferProgressTracker;

import java.net.InetAddress;

public class VideoMigrator extends PhotoMigrator {

    public VideoMigrator(Context context, InetAddress address, int port, SslSocketProvider sslSocketProvider, HttpConnection connection, boolean tls, boolean compression, TransferProgressTracker progressListener, String compatibility, boolean showProgress) {
        super(context, address, port, sslSocketProvider, connection, tls, compression, progressListener, compatibility, showProgress);
    }

    @Override
    protected DataType getMigrationType() {
        return DataType.Video;
    }

    @Override
    protected String getName() {
        return "Videos";
    }

    @Override
    protected String getTag() {
        return "photolibrary_video";
    }

    @Override
    protected AnalyticsManager.DataCategory getStatType() {
        return AnalyticsManager.DataCategory.Videos;
    }

    /**
     * Same as the photo estimate, but builds a VideoCursorReader, which the inherited nextChunk
     * and upload methods then use. With compression, for example, 10 videos totalling 200,000,000
     * bytes are estimated at 200,010,240.
     */
    @Override
    protected long estimateDataSize(Context context, long[] quantity) {
        long[] size = new long[1];

        boolean compression = isCompressionEnabled();
        boolean capture = isMetricsEnabled();

        this.library = new VideoCursorReader(capture);
        this.library.queryCursor(context);

        if (compression)
            library.setBatchBytes(4 * 1024 * 1024L);

        long count = library.queryCount(context, size);

        long estimate = size[0];
        if (compression)
            estimate += count * (1024);

        quantity[0] = count;

        return estimate;
    }
}
