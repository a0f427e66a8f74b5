package app.data;

import android.content.Context;

import app.analytics.AnalyticsManager;
import app.logging.Logger;
import app.migration2.TransferProgressTracker;
import garvibex.GarviBex;
import garvibex.GarviBexLoader;
import gartetix.http.ContentDisposition;
import gartetix.http.ContentRange;
import gartetix.http.HttpConnection;
import gartetix.http.HttpDateHeader;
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
 * Uploads voice memos (recordings in the media store) in the batches the loader reads, about
 * 4 MiB each: one memo as a single request, several as one multipart archive.
 */
public class AudioMigrator extends Migrator {
    private GarviBexLoader loader;

    public AudioMigrator(Context context, InetAddress address, int port, SslSocketProvider credentials,
            HttpConnection sessionTemplate, boolean compression, boolean encrypted,
            TransferProgressTracker progressListener, String id, boolean sendMetrics) {
        super(context, address, port, credentials, sessionTemplate, compression, encrypted,
                progressListener, id, sendMetrics);
    }

    @Override
    protected String getName() {
        return "Voice Memos";
    }

    @Override
    protected DataType getMigrationType() {
        return DataType.GarviBex;
    }

    @Override
    protected AnalyticsManager.DataCategory getStatType() {
        return AnalyticsManager.DataCategory.GarviBex;
    }

    @Override
    protected String getTag() {
        return "voice_memo";
    }

    /**
     * Opens the loader that nextChunk reads from; the estimate is the recordings' bytes plus 1 KiB
     * each.
     */
    @Override
    protected long estimateDataSize(Context context, long[] count) {
        loader = new GarviBexLoader();
        long[] size = new long[1];
        count[0] = loader.fetchSize(context, getAccountId(), size);
        return size[0];
    }

    @Override
    protected Chunk nextChunk(Context context) {
        GarviBex[] memos = loader.loadMemos();
        // A batch of only invalid rows comes back empty; reading goes on until a memo or the end.
        while (memos != null && memos.length == 0) {
            memos = loader.loadMemos();
        }
        if (memos == null)
            return new Chunk(true);
        if (memos.length == 1)
            return new SingleMemoChunk(memos[0], memos[0].openInputStream(context));
        return new MemoBatchChunk(memos, buildArchive(context, memos));
    }

    @Override
    protected boolean uploadChunk(Context context, HttpConnection connection, Chunk c) {
        if (c instanceof SingleMemoChunk) {
            SingleMemoChunk chunk = (SingleMemoChunk) c;
            if (chunk.stream == null) {
                Logger.error("voice_memo", "could not open a voice memo and will skip it.");
                addSkippedBytes(chunk.memo.getSize());
                return true;
            }
            boolean ok = sendMemo(connection, c, chunk.memo, chunk.stream);
            if (!ok) {
                // The failed attempt used the stream up, so the retry reads the memo again.
                chunk.stream = chunk.memo.openInputStream(context);
                if (chunk.stream == null)
                    return true;
            }
            return ok;
        }
        if (c instanceof MemoBatchChunk) {
            MemoBatchChunk chunk = (MemoBatchChunk) c;
            if (chunk.archive.getPartCount() == 0)
                return true;
            boolean ok = sendArchive(connection, c, chunk.archive);
            if (!ok) {
                chunk.archive = buildArchive(context, chunk.memos);
                if (chunk.archive.getPartCount() == 0)
                    return true;
            }
            return ok;
        }
        return true;
    }

    /**
     * The memo stream's length, or -1 (the stream closed) when it cannot be read.
     */
    private static long memoLength(InputStream stream) {
        try {
            return stream.available();
        } catch (IOException e) {
            Logger.error("voice_memo", "will skip a voice memo due to io failure. error=" + e);
            try {
                stream.close();
            } catch (IOException e2) {
            }
            return -1;
        }
    }

    private boolean sendMemo(HttpConnection connection, Chunk chunk, GarviBex memo, InputStream stream) {
        long length = memoLength(stream);
        if (length < 0)
            return true;
        HttpResult result = connection.putStreamSync("/" + memo.getFileName(), memo.getMimeType(), null,
                new ContentRange(0, length, length), new ContentDisposition(memo.getTitle()), null,
                new HttpDateHeader(memo.getDate()), null, wrapStream(stream));
        if (result.getException() != null)
            return false;
        chunk.setTransferred(result.getResponse().getLength());
        recordResult(result);
        return true;
    }

    private boolean sendArchive(HttpConnection connection, Chunk chunk, MultipartBody body) {
        long length = body.getLength();
        HttpResult result = connection.putStreamSync("/", body.getContentType(), null,
                new ContentRange(0, length, length), null, null, null, null, body.openStream());
        if (result.getException() != null)
            return false;
        chunk.setTransferred(result.getResponse().getLength());
        recordResult(result);
        return true;
    }

    /**
     * Memos that cannot be opened or sized are left out of the archive.
     */
    private MultipartBody buildArchive(Context context, GarviBex[] memos) {
        List<MultipartPart> parts = new ArrayList<MultipartPart>();
        for (GarviBex memo : memos) {
            InputStream stream = memo.openInputStream(context);
            if (stream == null) {
                addSkippedBytes(memo.getSize());
                continue;
            }
            long length = memoLength(stream);
            if (length < 0)
                continue;
            parts.add(new MultipartPart("/" + memo.getFileName(), memo.getMimeType(), null,
                    memo.getTitle(), memo.getFileName(), memo.getDate(), stream, (int) length));
        }
        return new MultipartBody(parts.toArray(new MultipartPart[0]));
    }

    private class SingleMemoChunk extends Chunk {
        private final GarviBex memo;

        private InputStream stream;

        private SingleMemoChunk(GarviBex memo, InputStream stream) {
            super(false);
            this.memo = memo;
            this.stream = stream;
            setTotal(1);
        }
    }

    private class MemoBatchChunk extends Chunk {
        private final GarviBex[] memos;

        private MultipartBody archive;

        private MemoBatchChunk(GarviBex[] memos, MultipartBody archive) {
            super(false);
            this.memos = memos;
            this.archive = archive;
            setTotal(archive.getPartCount());
        }
    }
}
