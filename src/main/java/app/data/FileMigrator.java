package app.data;

import android.content.Context;

import app.analytics.AnalyticsManager;
import app.files.FileEntry;
import app.files.FileStatsCollector;
import app.logging.Logger;
import app.migration2.TransferProgressTracker;
import gartetix.http.ContentRange;
import gartetix.http.HttpConnection;
import gartetix.http.HttpResult;
import gartetix.http.MultipartBody;
import gartetix.http.MultipartPart;
import gartetix.http.SslSocketProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads files under the configured paths, one file per chunk or several files as one multipart
 * archive per chunk.
 */
public class FileMigrator extends Migrator {
    protected FileStatsCollector fileExporter;

    private String[] paths;

    private long presetCount;

    private long presetSize;

    public FileMigrator(Context context, InetAddress address, int port, SslSocketProvider credentials,
            HttpConnection sessionTemplate, boolean compression, boolean encrypted,
            TransferProgressTracker progressListener, String id, boolean sendMetrics,
            String[] paths, long count, long size) {
        super(context, address, port, credentials, sessionTemplate, compression, encrypted,
                progressListener, id, sendMetrics);
        // A preset count or size of zero makes estimateDataSize count the files itself instead of
        // trusting these values.
        this.paths = paths;
        this.presetCount = count;
        this.presetSize = size;
    }

    /**
     * Files with no path, no relative path or no stream are left out, so the archive may hold
     * fewer parts than files, or none.
     */
    private MultipartBody buildFileArchive(Context context, FileEntry[] files) {
        List<MultipartPart> parts = new ArrayList();

        for (FileEntry entry : files) {
            String absPath = entry.getPath();

            if (absPath == null)
                continue;

            String relPath = fileExporter.toRelativePath(absPath);
            if (relPath == null)
                continue;

            InputStream stream = fileExporter.openStream(context, absPath);
            if (stream == null)
                continue;

            entry.getSize();
            int length;
            try {
                // The part length comes from available(), not the entry's recorded size.
                length = stream.available();
            } catch (IOException e) {
                Logger.error("file", "will skip a file due to io failure. error=" + e);
                try {
                    // The stream is closed here because no part will own it after the skip.
                    stream.close();
                } catch (IOException e2) {
                }
                continue;
            }

            MultipartPart part = new MultipartPart(relPath, "application/octet-stream", null, null,
                    null, null, stream, length);
            parts.add(part);
        }

        return new MultipartBody(parts.toArray(new MultipartPart[0]));
    }

    /**
     * Returns true when the file is skipped as well as when it is sent; only false makes the
     * caller retry.
     */
    private boolean sendFileStream(HttpConnection connection, Chunk chunk, FileEntry entry,
            String path, InputStream stream) {
        if (stream == null)
            return true;

        entry.getSize();
        int size = 0;
        try {
            size = stream.available();
        } catch (IOException e) {
            Logger.error("file", "will skip a file due to io failure. error=" + e);
            try {
                stream.close();
            } catch (IOException e2) {
            }
            return true;
        }

        long length = size;
        // The first range covers at most 4 MiB, e.g. a 10 MiB file sends ranges of 4, 4 and 2 MiB.
        long limit = Math.min(4194304L, length);

        // Files of unknown or changed size go in one request, the rest in 4 MiB ranges.
        boolean singleton = length == 0 || entry.getSize() != length;
        // Without encryption, a file whose stream reports zero bytes or a size unlike the entry's
        // is dropped and counted as done.
        if (singleton && !isEncrypted()) {
            try {
                stream.close();
            } catch (IOException e) {
            }
            return true;
        }

        stream = wrapStream(stream);

        // The whole stream goes in one request with no content range.
        if (singleton) {
            HttpResult ret = connection.putStreamSync(path, "application/octet-stream", null, null,
                    null, null, null, null, stream);
            if (ret.getException() != null) {
                return false;
            }
            recordResult(ret);
        } else {
            long written = 0;
            long offset = 0;
            long remain = length;
            while (remain > 0) {
                // Each request reads the next limit bytes from the same wrapped stream, so ranges
                // must be sent in order.
                ContentRange range = new ContentRange(offset, limit, length);
                HttpResult ret = connection.putStreamSync(path, "application/octet-stream", null,
                        range, null, null, null, null, stream);
                if (ret.getException() != null) {
                    return false;
                }
                offset += limit;
                remain -= limit;
                // Shrinking the limit to what remains keeps the last range from running past the
                // file length.
                limit = Math.min(remain, 4194304L);
                written += ret.getResponse().getLength();
                recordResult(ret);
            }
            // Only the ranged path records transferred bytes; a single request leaves the chunk's
            // transferred count unchanged.
            chunk.setTransferred(written);
        }
        return true;
    }

    private boolean sendArchive(HttpConnection connection, Chunk chunk, MultipartBody body) {
        long length = body.getLength();
        String type = body.getContentType();
        InputStream stream = body.openStream();

        // The whole archive goes in one request at the root path, covering bytes 0 to its full
        // length.
        HttpResult ret = connection.putStreamSync("/", type, null, new ContentRange(0, length,
                length), null, null, null, null, stream);
        if (ret.getException() != null) {
            return false;
        }

        chunk.setTransferred(ret.getResponse().getLength());
        recordResult(ret);
        return true;
    }

    @Override
    protected String getName() {
        return "Files";
    }

    @Override
    protected DataType getMigrationType() {
        return DataType.File;
    }

    /**
     * Also creates the file collector that nextChunk and uploadChunk rely on, so it must run
     * before them.
     */
    @Override
    protected long estimateDataSize(Context context, long[] count) {
        long files = 0;
        long size = 0;
        boolean zip = isCompressionEnabled();
        boolean stats = isMetricsEnabled();
        fileExporter = new FileStatsCollector(stats);
        fileExporter.init(context, this.paths);

        if (zip) {
            // With compression on, the collector gets a 4 MiB limit.
            fileExporter.setLimit(4194304L);
        }

        // Counts the files again whenever either preset value is zero.
        if (this.presetCount == 0 || this.presetSize == 0) {
            long szfile[] = {
                    0
            };
            files = fileExporter.countFiles(context, szfile);
            size = szfile[0];
        } else {
            files = this.presetCount;
            size = this.presetSize;
        }

        // Reserve a per-file overhead for compressed transfers.
        long factor = 512;
        if (zip) {
            // For example, 1,000 files of 20 MB in total are estimated at 20 MB plus 512,000
            // bytes.
            size = size + factor * files;
        }
        count[0] = files;
        return size;
    }

    @Override
    protected void sendMetrics() {
        // Nothing was collected if the size estimate never ran.
        if (fileExporter == null)
            return;

        // Each histogram is sent on its own, so one failure does not stop the rest.
        try {
            AnalyticsManager.submitHistogram(fileExporter.getFilesCountHistogram());
        } catch (Exception e) {
            Logger.warn("analytics",
                    "Failed to send metrics for number of files per folder. error" + e);
        }
        try {
            AnalyticsManager.submitHistogram(fileExporter.getSizeHistogram());
        } catch (Exception e) {
            Logger.warn("analytics", "Failed to send metrics for file size distribution. error="
                    + e);
        }
        try {
            AnalyticsManager.submitHistogram(fileExporter.getFolderDepthHistogram());
        } catch (Exception e) {
            Logger.warn("analytics", "Failed to send metrics for folder depth. error=" + e);
        }
    }

    @Override
    protected boolean uploadChunk(Context context, HttpConnection connection, Chunk c) {
        boolean ok = false;
        if (c instanceof SingleFileChunk) {
            SingleFileChunk chunk = (SingleFileChunk) c;
            FileEntry entry = chunk.file;
            ok = sendFileStream(connection, c, entry, chunk.name, chunk.stream);
            if (!ok) {
                // After a failed upload, the file is opened again because the old stream has
                // already been read.
                chunk.stream = fileExporter.openStream(context, entry.getPath());
                if (chunk.stream == null) {
                    Logger.error("file",
                            "failed to transfer files because could not export files with the current context.");
                    // A file that can no longer be opened counts as done, which ends the retry
                    // loop.
                    ok = true;
                }
            }
        } else if (c instanceof MultiFileChunk) {
            MultiFileChunk chunk = (MultiFileChunk) c;
            ok = sendArchive(connection, c, chunk.archive);
            if (!ok) {
                // The archive is rebuilt from the files because the failed attempt used up its
                // streams.
                chunk.archive = buildFileArchive(context, chunk.files);
                if (chunk.archive.getPartCount() == 0) {
                    Logger.error("file",
                            "failed to transfer files because could not export files with the current context.");
                    ok = true;
                }
            }
        }

        return ok;
    }

    @Override
    protected Chunk nextChunk(Context context) {
        Chunk chunk = null;
        FileEntry[] files = fileExporter.listFiles(context);
        // An empty or null listing yields the finished marker that ends both loops.
        if (files == null || files.length == 0) {
            chunk = new Chunk(true);
        } else {
            fileExporter.flush();
            if (files.length == 1) {
                String absPath = files[0].getPath();
                String relPath = fileExporter.toRelativePath(absPath);
                InputStream stream = fileExporter.openStream(context, absPath);
                chunk = new SingleFileChunk(files[0], relPath, stream);
            } else {
                MultipartBody body = buildFileArchive(context, files);
                chunk = new MultiFileChunk(files, body);
            }
        }
        return chunk;
    }

    @Override
    protected AnalyticsManager.DataCategory getStatType() {
        return AnalyticsManager.DataCategory.Files;
    }

    @Override
    protected String getTag() {
        return "file";
    }

    private class SingleFileChunk extends Chunk {
        private FileEntry file;

        private InputStream stream;

        private String name;

        private SingleFileChunk(FileEntry entry, String path, InputStream stream) {
            super(false);
            this.file = entry;
            this.name = path;
            this.stream = stream;
            setTotal(1);
        }
    }

    private class MultiFileChunk extends Chunk {
        private FileEntry[] files;

        private MultipartBody archive;

        private MultiFileChunk(FileEntry[] files, MultipartBody archive) {
            super(false);
            this.files = files;
            this.archive = archive;
            setTotal(files.length);
        }
    }
}
