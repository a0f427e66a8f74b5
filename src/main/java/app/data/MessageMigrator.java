package app.data;

import android.content.Context;

import app.analytics.AnalyticsManager;
import app.analytics.Histogram;
import app.analytics.MeasurementPayload;
import app.logging.Logger;
import app.messages.MessageReader;
import gartetix.http.ContentRange;
import gartetix.http.HttpConnection;
import gartetix.http.HttpResult;
import gartetix.http.MultipartBody;
import gartetix.http.MultipartPart;
import gartetix.http.SslSocketProvider;
import app.migration2.TransferProgressTracker;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads messages read in batches, one stream per chunk or several streams as one multipart
 * archive.
 */
public class MessageMigrator extends Migrator {
    private MessageReader exporter;

    public MessageMigrator(Context context, InetAddress address, int port,
            SslSocketProvider credentials, HttpConnection sessionTemplate, boolean compression,
            boolean encrypted, TransferProgressTracker progressListener, String id,
            boolean sendMetrics) {
        super(context, address, port, credentials, sessionTemplate, compression, encrypted,
                progressListener, id, sendMetrics);
    }

    private MultipartBody buildMessageArchive(InputStream[] streams) {
        List<MultipartPart> parts = new ArrayList();
        for (InputStream stream : streams) {
            long length = 0;
            try {
                length = stream.available();
            } catch (IOException e) {
                Logger.error("message", "will skip a message due to io failure. error=" + e);
                try {
                    stream.close();
                } catch (IOException e1) {
                }
                continue;
            }

            // Every message part uses the root path as its name, and its length is cast down to
            // int.
            MultipartPart part = new MultipartPart("/",
                    "application/vnd.com.apple.gartetix.message+json", null, null, null, null,
                    stream, (int) length);
            parts.add(part);
        }

        return new MultipartBody(parts.toArray(new MultipartPart[0]));
    }

    /**
     * Moves the reader to the given position before reading, so a failed batch can be read again
     * from its start.
     */
    private InputStream[] exportMessages(Context context, int position) {
        exporter.seek(position);
        return exporter.readBatch(context);
    }

    private boolean sendMessageStream(HttpConnection connection, Chunk chunk, InputStream stream) {
        long length = 0;
        try {
            // The stream length comes from available() and is also the range sent in the request.
            length = stream.available();
        } catch (IOException e) {
            Logger.error("message", "will skip a message due to io failure. error=" + e);
            try {
                stream.close();
            } catch (IOException e1) {
            }
            // A message that cannot be measured is skipped and counted as sent, so it is not
            // retried.
            return true;
        }

        stream = wrapStream(stream);
        HttpResult ret = connection.putStreamSync("/",
                "application/vnd.com.apple.gartetix.message+json", null, new ContentRange(0,
                        length, length), null, null, null, null, stream);
        if (ret.getException() != null)
            return false;

        chunk.setTransferred(ret.getResponse().getLength());
        recordResult(ret);
        return true;
    }

    private boolean sendArchive(HttpConnection connection, Chunk chunk, MultipartBody body) {
        long length = body.getLength();
        String type = body.getContentType();
        InputStream stream = body.openStream();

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
        return "Messages";
    }

    @Override
    protected DataType getMigrationType() {
        return DataType.Message;
    }

    /**
     * Creates the reader that later calls depend on and sets the count through size[0]; the return
     * value is the byte estimate.
     */
    @Override
    protected long estimateDataSize(Context context, long[] size) {
        long count = 0;
        long total = 0;
        boolean zip = isCompressionEnabled();
        boolean stats = isMetricsEnabled();

        exporter = new MessageReader(stats);
        exporter.initialize(context, getAccountId());

        count = exporter.totalCount(context);

        if (zip) {
            // The byte cap is set before the total is estimated.
            exporter.setMaxBytes(4194304L);
        }

        total = exporter.estimateTotalBytes();

        // Reserve a per-message overhead for compressed transfers.
        long factor = 512;

        if (zip) {
            // For example, 200 messages add 102,400 bytes to the estimate with compression on.
            total = total + factor * count;
        }

        // Counting may move the reader, so it is set back to the first message before the first
        // batch.
        exporter.seek(0);
        size[0] = count;
        return total;
    }

    @Override
    protected void sendMetrics() {
        if (exporter == null)
            return;
        try {

            int avgSize = exporter.averageSampleSize();
            double threadSize = exporter.averageSamplesPerThread();
            double smsRatio = exporter.smsPerMmsRatio();

            MeasurementPayload payload = new MeasurementPayload(avgSize, threadSize, smsRatio);
            AnalyticsManager.recordMeasurement(payload);
        } catch (Exception e1) {
            Logger.warn("analytics", "Failed to update messages metrics. error=" + e1);
        }

        try {
            Histogram hist = Histogram.create(Histogram.HistogramMetric.MessagesCountPerThread);
            if (exporter.histogramMessagesPerThread(hist)) {
                AnalyticsManager.submitHistogram(hist);
            }
        } catch (Exception e2) {
            Logger.warn("analytics",
                    "Failed to send metrics for number of messages per thread. error=" + e2);
        }

        try {
            Histogram hist = Histogram.create(Histogram.HistogramMetric.MessagesParticipantsPerThread);
            if (exporter.histogramThreadSizes(hist)) {
                AnalyticsManager.submitHistogram(hist);
            }
        } catch (Exception e2) {
            Logger.warn("analytics",
                    "Failed to send metrics for number of participants per message thread. error="
                            + e2);
        }
    }

    @Override
    protected boolean uploadChunk(Context context, HttpConnection connection, Chunk c) {
        boolean ok = false;
        if (c instanceof SingleMessageChunk) {
            SingleMessageChunk chunk = (SingleMessageChunk) c;
            ok = sendMessageStream(connection, c, chunk.stream);
            if (!ok) {
                // Reading the same position again gives a fresh stream, since the failed one has
                // been used up.
                InputStream[] retry = exportMessages(context, chunk.threadIndex);
                chunk.stream = retry.length == 0 ? null : retry[0];
                if (chunk.stream == null) {
                    Logger.error("message",
                            "failed to transfer messages because could not export messages with the current context.");
                    // A message that can no longer be read counts as done, which ends the retry
                    // loop.
                    ok = true;
                }
            }
        } else if (c instanceof MessageBatchChunk) {
            MessageBatchChunk chunk = (MessageBatchChunk) c;
            ok = sendArchive(connection, c, chunk.archive);
            if (!ok) {
                chunk.archive = buildMessageArchive(exportMessages(context, chunk.threadIndex));
                if (chunk.archive.getPartCount() == 0) {
                    Logger.error("message",
                            "failed to transfer messages because could not export messages with the current context.");
                    ok = true;
                }
            }
        }

        return ok;
    }

    @Override
    protected Chunk nextChunk(Context context) {
        Chunk chunk = null;
        // The position is saved before reading so the chunk can read the same batch again on
        // retry.
        int index = exporter.getPosition();
        InputStream[] streams = exportMessages(context, index);
        if (streams == null || streams.length == 0) {
            // The reader is closed once no messages remain, and a finished chunk is returned.
            exporter.close();
            chunk = new Chunk(true);
        } else {
            exporter.flushSizeSamples();
            if (streams.length == 1) {
                InputStream stream = streams[0];
                chunk = new SingleMessageChunk(index, stream);
            } else {
                MultipartBody body = buildMessageArchive(streams);
                chunk = new MessageBatchChunk(index, body);
            }
        }
        return chunk;
    }

    @Override
    protected AnalyticsManager.DataCategory getStatType() {
        return AnalyticsManager.DataCategory.Messages;
    }

    @Override
    protected String getTag() {
        return "message";
    }

    private class SingleMessageChunk extends Chunk {
        private InputStream stream;

        int threadIndex;

        private SingleMessageChunk(int idx, InputStream stream) {
            super(false);
            this.threadIndex = idx;
            this.stream = stream;
            setTotal(1);
        }
    }

    private class MessageBatchChunk extends Chunk {
        private MultipartBody archive;

        int threadIndex;

        private MessageBatchChunk(int idx, MultipartBody archive) {
            super(false);
            this.threadIndex = idx;
            this.archive = archive;
            // The total counts the archive parts, so skipped streams are left out.
            setTotal(archive.getPartCount());
        }
    }
}
