/*
 * Reuses the batched media reader for the MediaStore video collection, pointing it at the video
 * content uri and a video size histogram.
 */
package media.query;

import android.os.Build.VERSION;
import android.provider.MediaStore.Video.Media;

import app.analytics.Histogram;
import app.logging.Logger;

public class VideoCursorReader extends MediaCursorReader {
    public VideoCursorReader(boolean collectStats) {
        super(collectStats);
        // Runs after the superclass constructor has set image values; only the uri really changes,
        // since the column names are identical.
        this.contentUri = Media.EXTERNAL_CONTENT_URI;
        this.idColumn = "_id";
        this.mimeTypeColumn = "mime_type";
        this.sizeColumn = "_size";
        if (VERSION.SDK_INT >= 29) {
            this.bucketColumn = "bucket_display_name";
            this.displayNameColumn = "_display_name";
            this.relativePathColumn = "relative_path";
            return;
        }
        this.dataColumn = "_data";
    }

    /**
     * Runs inside the superclass constructor, before this class's constructor body.
     */
    @Override
    protected Histogram createHistogram() {
        try {
            return Histogram.create(Histogram.HistogramMetric.VideoSizeDistribution);
        } catch (Exception e) {
            Logger.error("m2ios", "Failed to create video size histogram");
            return null;
        }
    }
}
