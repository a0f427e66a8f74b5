/*
 * Reads media rows from a MediaStore collection in byte-limited batches, taking scoped-storage
 * paths on API 29 and above and file-path paths below it. A caller opens the id-ordered cursor
 * with queryCursor, then calls readBatch repeatedly, passing back the position it wrote to
 * nextPosition, until it returns null. queryCount gives row count and total size, and openStream
 * opens an item's content in the form readBatch stored its uri. With collectStats set, batches
 * record sizes and bucket counts that flushStats moves into the histogram and bucketMap.
 * Subclasses change the uri, columns and histogram.
 */
package media.query;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;

import app.analytics.Histogram;
import app.path.PathName;
import content.ContentResolverWrapper;
import app.logging.Logger;
import util.MapMerger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCursorReader {
    /**
     * Opened by queryCursor and read by readBatch; it is closed and set to null once readBatch is
     * asked for a position outside the rows.
     */
    private Cursor cursor;
    protected Uri contentUri;
    protected String idColumn;
    protected String mimeTypeColumn;
    protected String sizeColumn;
    protected String bucketColumn;
    protected String displayNameColumn;
    protected String relativePathColumn;
    protected String dataColumn;
    /**
     * Byte budget per batch; zero or negative makes each batch hold exactly one accepted item.
     */
    private long batchBytes;
    /**
     * Running bucket counts built up across flushStats calls.
     */
    private final Map bucketMap;
    /**
     * Bucket counts gathered since the last flushStats, filled only on the scoped path.
     */
    private final Map bucketCounts;
    /**
     * Null when createHistogram failed.
     */
    protected final Histogram histogram;
    /**
     * Item sizes gathered since the last flushStats, added to the histogram on flush.
     */
    private final List photoSizes;
    private boolean collectStats;

    /**
     * Summing function handed to MapMerger.merge in flushStats.
     */
    private static Integer addIntegers(Integer first, Integer second) {
        return Integer.valueOf(first.intValue() + second.intValue());
    }

    /**
     * Returns the lowercased text after the last dot, so "IMG_1.JPG" gives "jpg". A name with no
     * dot comes back whole and lowercased. The fallback is used only for a null or empty name, or
     * one such as "..." whose split leaves no parts.
     */
    private String extensionOf(String fileName, String fallback) {
        String[] split;
        String extension = null;
        if (fileName != null && fileName.length() != 0 && (split = fileName.split("\\.")) != null && split.length != 0) {
            fileName = split[split.length - 1];
            if (!(fileName == null || fileName.length() == 0)) {
                extension = fileName.toLowerCase();
            }
        }
        return extension == null ? fallback : extension;
    }

    /**
     * Counts rows and sums the size column across them. totalSize[0] is written only when rows
     * exist; a missing cursor or an empty result returns 0 and leaves it untouched.
     */
    private long queryLegacyCount(Context context, long[] totalSize) {
        String[] projection = {this.sizeColumn};
        Cursor cursor = context.getContentResolver().query(this.contentUri, projection, null, null, null);
        long count;
        if (cursor == null) {
            Logger.error("media", "MediaContentResolver did not have a cursor.");
            return 0;
        } else if (cursor.moveToFirst()) {
            int sizeIndex = cursor.getColumnIndex(this.sizeColumn);
            count = (long) cursor.getCount();
            long totalBytes = 0;
            do {
                totalBytes += cursor.getLong(sizeIndex);
            } while (cursor.moveToNext());
            cursor.close();
            if (totalSize != null) {
                totalSize[0] = totalBytes;
            }
            return count;
        } else {
            Logger.warn("media", "MediaContentResolver has no data.");
            cursor.close();
            return 0;
        }
    }

    /**
     * Same as the legacy count, except that a SecurityException from the query is logged and
     * treated as a missing cursor, which gives 0.
     */
    private long queryScopedCount(Context context, long[] totalSize) {
        String[] projection = {this.sizeColumn};
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor;
        try {
            cursor = contentResolver.query(this.contentUri, projection, null, null, null);
        } catch (SecurityException e) {
            Logger.error("media", "could not receive a cursor. error=" + e.toString());
            cursor = null;
        }
        long count;
        if (cursor == null) {
            Logger.error("media", "MediaContentResolver did not have a cursor.");
            return 0;
        } else if (cursor.moveToFirst()) {
            int sizeIndex = cursor.getColumnIndex(this.sizeColumn);
            count = (long) cursor.getCount();
            long totalBytes = 0;
            do {
                totalBytes += cursor.getLong(sizeIndex);
            } while (cursor.moveToNext());
            cursor.close();
            if (totalSize != null) {
                totalSize[0] = totalBytes;
            }
            return count;
        } else {
            Logger.info("media", "MediaContentResolver has no data.");
            cursor.close();
            return 0;
        }
    }

    /**
     * Legacy items store the file path as their uri, so it is opened directly; returns null when
     * the file is missing.
     */
    private InputStream openFileStream(Context context, MediaItem mediaItem) {
        File file = new File(mediaItem.getUri());
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Logger.error("media", "MediaContentResolver could not find a file. error=" + e.toString());
            return null;
        }
    }

    /**
     * Scoped items store a content uri. The listed exceptions are logged and give null.
     */
    private InputStream openUriStream(Context context, MediaItem mediaItem) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.parse(mediaItem.getUri());
        try {
            return contentResolver.openInputStream(uri);
        } catch (FileNotFoundException | IllegalStateException | SecurityException | UnsupportedOperationException e) {
            Logger.error("media", "MediaContentResolver could not find a file. error=" + e.toString());
            return null;
        }
    }

    /**
     * Reads rows from position on, using the file length at each data path as the size. It skips
     * rows whose id, path or mime type is null, or whose mime type does not split into two parts.
     * An out-of-range position closes and drops the cursor and returns null, so later calls also
     * return null. nextPosition[0] is written only when an array is returned.
     */
    private MediaItem[] readBatchLegacy(int position, int[] nextPosition) {
        Cursor cursor = this.cursor;
        if (cursor == null) {
            Logger.error("media", "MediaContentResolver did not have a cursor.");
            return null;
        }
        cursor.moveToPosition(position);
        if (this.cursor.isBeforeFirst() || this.cursor.isAfterLast()) {
            Logger.warn("media", "media cursor is reached at EOF.");
            this.cursor.close();
            this.cursor = null;
            return null;
        }
        int idIndex = this.cursor.getColumnIndex(this.idColumn);
        int dataIndex = this.cursor.getColumnIndex(this.dataColumn);
        int mimeTypeIndex = this.cursor.getColumnIndex(this.mimeTypeColumn);
        ArrayList items = new ArrayList();
        long totalBytes = 0;
        do {
            String id = this.cursor.getString(idIndex);
            String dataPath = this.cursor.getString(dataIndex);
            String mimeType = this.cursor.getString(mimeTypeIndex);
            if (id != null && dataPath != null && mimeType != null) {
                long length = new File(dataPath).length();
                String lastSegment = new PathName(dataPath).lastSegment();
                String[] mimeParts = mimeType.split("/");
                // The subtype is the fallback extension, so "image/png" gives "png".
                if (mimeParts.length == 2) {
                    String extension = extensionOf(lastSegment, mimeParts[1]);
                    String relativePath = relativeToStorage(dataPath);
                    // A last segment without a dot is replaced by the id joined to the computed
                    // extension.
                    String displayName = lastSegment != null && lastSegment.contains(".")
                            ? lastSegment
                            : id + "." + extension;
                    totalBytes += length;
                    // The item that overflows the batch is left for the next call, unless the batch is still empty.
                    if (totalBytes > this.batchBytes && items.size() > 0) {
                        break;
                    }
                    if (this.collectStats) {
                        // Recorded only for accepted items; overflowing items are left out.
                        this.photoSizes.add(Integer.valueOf((int) length));
                    }
                    items.add(new MediaItem(id, dataPath, length, displayName, mimeType, null, relativePath));
                }
            }
        } while (this.cursor.moveToNext() && (this.batchBytes > 0 || items.size() == 0));
        nextPosition[0] = this.cursor.getPosition();
        return (MediaItem[]) items.toArray(new MediaItem[items.size()]);
    }

    /**
     * Scoped counterpart of readBatchLegacy: sizes come from opening each item's descriptor
     * instead of a file path. Each continue inside the do-while still evaluates the loop
     * condition, so a skipped row also advances the cursor. Rows are skipped for a null id or mime
     * type, a mime type not in two parts, an unopenable descriptor, an access error or a zero
     * size.
     */
    private MediaItem[] readBatchScoped(Context context, int position, int[] nextPosition) {
        ContentResolverWrapper contentResolverWrapper = new ContentResolverWrapper(context.getContentResolver());
        Cursor cursor = this.cursor;
        if (cursor == null) {
            Logger.error("media", "MediaContentResolver did not have a cursor.");
            return null;
        }
        cursor.moveToPosition(position);
        if (this.cursor.isBeforeFirst() || this.cursor.isAfterLast()) {
            Logger.warn("media", "media cursor is reached at EOF.");
            this.cursor.close();
            this.cursor = null;
            return null;
        }
        int idIndex = this.cursor.getColumnIndex(this.idColumn);
        int mimeTypeIndex = this.cursor.getColumnIndex(this.mimeTypeColumn);
        int bucketIndex = this.cursor.getColumnIndex(this.bucketColumn);
        int displayNameIndex = this.cursor.getColumnIndex(this.displayNameColumn);
        int relativePathIndex = this.cursor.getColumnIndex(this.relativePathColumn);
        ArrayList items = new ArrayList();
        long totalBytes = 0;
        do {
            String id = this.cursor.getString(idIndex);
            String mimeType = this.cursor.getString(mimeTypeIndex);
            String bucket = this.cursor.getString(bucketIndex);
            String displayName = this.cursor.getString(displayNameIndex);
            String relativePath = this.cursor.getString(relativePathIndex);
            String message;
            if (id == null) {
                message = "media id is invalid.";
            } else if (mimeType != null) {
                // The item uri is the collection uri with the row id appended.
                Uri itemUri = Uri.withAppendedPath(this.contentUri, id);
                // Asks for the unredacted original content; opening it can throw
                // SecurityException, which is handled below.
                Uri requireOriginal = MediaStore.setRequireOriginal(itemUri);
                String[] mimeParts = mimeType.split("/");
                if (mimeParts.length != 2) {
                    continue;
                }
                // For id "42" with display name "IMG_1.HEIC" this is "42.heic"; a null display
                // name uses the mime subtype.
                String fileName = id + "." + extensionOf(displayName, mimeParts[1]);
                // Paths.get throws on a null part, so the path is null unless both columns are set.
                String path = (displayName == null || relativePath == null) ? null : Paths.get(relativePath, displayName).toString();
                // The item keeps whichever uri actually opened.
                Uri uri = requireOriginal;
                long statSize;
                try {
                    ParcelFileDescriptor descriptor = contentResolverWrapper.openFileDescriptor(requireOriginal, "r", null);
                    if (descriptor == null) {
                        // Fall back to the plain item uri when the original cannot be opened.
                        descriptor = contentResolverWrapper.openFileDescriptor(itemUri, "r", null);
                        if (descriptor == null) {
                            continue;
                        }
                        uri = itemUri;
                    }
                    // The descriptor is closed right after the size is read. A failure to close is
                    // caught below and also skips the row.
                    statSize = descriptor.getStatSize();
                    descriptor.close();
                } catch (IOException | IllegalStateException | SecurityException | UnsupportedOperationException e) {
                    Logger.error("media", "MediaContentResolver could not access file attributes. error=" + e.toString());
                    continue;
                }
                // A zero-size item is logged to the histogram immediately and does not count
                // toward the batch budget.
                if (statSize == 0) {
                    Logger.warn("m2ios", String.format("Media size is 0 for %s", itemUri));
                    this.histogram.add(0);
                    continue;
                }
                totalBytes += statSize;
                // The item that overflows the batch is left for the next call, unless the batch is still empty.
                if (totalBytes > this.batchBytes && items.size() > 0) {
                    break;
                }
                if (this.collectStats) {
                    // Buckets are counted only for items that are added.
                    countBucket(bucket);
                    this.photoSizes.add(Integer.valueOf((int) statSize));
                }
                items.add(new MediaItem(id, uri.toString(), statSize, fileName, mimeType, bucket, path));
                // Skips the error log below, which is reached only for a null id or mime type.
                continue;
            } else {
                message = "media mime type is invalid.";
            }
            Logger.error("media", message);
        } while (this.cursor.moveToNext() && (this.batchBytes > 0 || items.size() == 0));
        // The position follows the same rules as in the legacy batch.
        nextPosition[0] = this.cursor.getPosition();
        return (MediaItem[]) items.toArray(new MediaItem[items.size()]);
    }

    /**
     * Strips the external storage prefix. A path that does not start with that directory gives
     * null.
     */
    private String relativeToStorage(String path) {
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        StringBuilder sb = new StringBuilder();
        sb.append(externalStorageDirectory);
        String prefix = sb.toString();
        // The result keeps the leading separator: with a prefix of /storage/emulated/0,
        // /storage/emulated/0/DCIM/a.jpg gives /DCIM/a.jpg.
        return path.startsWith(prefix) ? path.substring(prefix.length()) : null;
    }

    /**
     * Null buckets and "camera" in any letter case are not counted; others start at 0 and go up by
     * one.
     */
    private void countBucket(String bucket) {
        if (bucket != null && !bucket.equalsIgnoreCase("camera")) {
            this.bucketCounts.put(bucket, Integer.valueOf(((Integer) this.bucketCounts.getOrDefault(bucket, Integer.valueOf(0))).intValue() + 1));
        }
    }

    /**
     * Sorting by id gives batches a stable order across calls. A null query result is logged and
     * leaves the field as it was.
     */
    private void queryLegacyCursor(Context context) {
        String[] projection = {this.idColumn, this.dataColumn, this.mimeTypeColumn};
        StringBuilder sb = new StringBuilder();
        sb.append(this.idColumn);
        sb.append(" ASC");
        Cursor cursor = new ContentResolverWrapper(context.getContentResolver()).query(this.contentUri, projection, null, null, sb.toString());
        if (cursor == null) {
            Logger.error("media", "MediaContentResolver did not have a cursor.");
        } else {
            this.cursor = cursor;
        }
    }

    /**
     * Same as the legacy cursor query, but with scoped columns; a SecurityException is logged and
     * handled like a null cursor.
     */
    private void queryScopedCursor(Context context) {
        String[] projection = {this.idColumn, this.mimeTypeColumn, this.bucketColumn, this.displayNameColumn, this.relativePathColumn};
        StringBuilder sb = new StringBuilder();
        sb.append(this.idColumn);
        sb.append(" ASC");
        ContentResolverWrapper contentResolverWrapper = new ContentResolverWrapper(context.getContentResolver());
        Cursor cursor = null;
        try {
            cursor = contentResolverWrapper.query(this.contentUri, projection, null, null, sb.toString());
        } catch (SecurityException e) {
            Logger.error("media", "could not receive a cursor. error=" + e.toString());
        }
        if (cursor == null) {
            Logger.error("media", "MediaContentResolver did not have a cursor.");
        } else {
            this.cursor = cursor;
        }
    }

    /**
     * Bucket counts are merged only on API 29 and above, the only level where they are gathered.
     * Both pending collections are cleared afterwards, so a second flush adds nothing twice.
     */
    public void flushStats() {
        if (this.collectStats) {
            if (Integer.valueOf(VERSION.SDK_INT).intValue() >= 29) {
                MapMerger.merge(this.bucketMap, this.bucketCounts, (first, second) -> addIntegers((Integer) first, (Integer) second));
                this.bucketCounts.clear();
            }
            for (Integer size : (List<Integer>) this.photoSizes) {
                this.histogram.add(size.intValue());
            }
            this.photoSizes.clear();
        }
    }

    /**
     * Called from the constructor, so an override runs before the subclass constructor body.
     */
    protected Histogram createHistogram() {
        try {
            return Histogram.create(Histogram.HistogramMetric.PhotoSizeDistribution);
        } catch (Exception e) {
            Logger.error("media", "Failed to create photo size histogram. error=" + e.toString());
            return null;
        }
    }

    /**
     * Returns the live map, not a copy; it changes on each flushStats.
     */
    public Map getBucketMap() {
        return this.bucketMap;
    }

    public long queryCount(Context context, long[] totalSize) {
        if (Integer.valueOf(VERSION.SDK_INT).intValue() >= 29) {
            return queryScopedCount(context, totalSize);
        }
        return queryLegacyCount(context, totalSize);
    }

    /**
     * The choice of API level must match readBatch, because the stored uri is a content uri on 29
     * and above and a file path below.
     */
    public InputStream openStream(Context context, MediaItem mediaItem) {
        if (Integer.valueOf(VERSION.SDK_INT).intValue() >= 29) {
            return openUriStream(context, mediaItem);
        }
        return openFileStream(context, mediaItem);
    }

    /**
     * nextPosition needs at least one slot; queryCursor must have opened the cursor first, or null
     * is returned.
     */
    public MediaItem[] readBatch(Context context, int position, int[] nextPosition) {
        if (Integer.valueOf(VERSION.SDK_INT).intValue() >= 29) {
            return readBatchScoped(context, position, nextPosition);
        }
        return readBatchLegacy(position, nextPosition);
    }

    public Histogram getHistogram() {
        return this.histogram;
    }

    public void queryCursor(Context context) {
        if (Integer.valueOf(VERSION.SDK_INT).intValue() >= 29) {
            queryScopedCursor(context);
        } else {
            queryLegacyCursor(context);
        }
    }

    /**
     * Applies to later readBatch calls; zero or less limits each batch to one item.
     */
    public void setBatchBytes(long batchBytes) {
        this.batchBytes = batchBytes;
    }

    /**
     * Defaults to the images collection. batchBytes starts at 0, so batches hold one item until
     * setBatchBytes is called. Only the column names for the current API level are set; the others
     * stay null.
     */
    public MediaCursorReader(boolean collectStats) {
        this.contentUri = Images.Media.EXTERNAL_CONTENT_URI;
        this.idColumn = "_id";
        this.mimeTypeColumn = "mime_type";
        this.sizeColumn = "_size";
        if (VERSION.SDK_INT >= 29) {
            this.bucketColumn = "bucket_display_name";
            this.displayNameColumn = "_display_name";
            this.relativePathColumn = "relative_path";
        } else {
            this.dataColumn = "_data";
        }
        this.batchBytes = 0;
        this.bucketMap = new HashMap();
        this.bucketCounts = new HashMap();
        this.histogram = createHistogram();
        this.photoSizes = new ArrayList();
        this.collectStats = collectStats;
    }
}
