/*
 * Uploads call history in two steps. First, prepare sends the payload from getNumbersInUseBytes as
 * JSON. Then each chunk streams a block of records opened by the reader. estimateDataSize creates
 * the CallHistoryReader, passes it a 5 KB limit and takes both the record count and the byte
 * estimate from countWithEstimate. nextChunk wraps each opened stream in a CallHistoryChunk,
 * uploadChunk sends it with a content range built from the stream's available length, and a null
 * stream ends the sequence.
 */
package app.data;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import app.analytics.AnalyticsManager;
import app.call.history.CallHistoryReader;
import app.logging.Logger;
import app.migration2.TransferProgressTracker;
import gartetix.http.ContentRange;
import gartetix.http.HttpConnection;
import gartetix.http.HttpResult;
import gartetix.http.SslSocketProvider;

public class CallHistoryTask extends Migrator {

    private CallHistoryReader callHistoryReader;

    public CallHistoryTask(Context applicationContext, InetAddress address, int port,
                           SslSocketProvider socketProvider, HttpConnection httpConnection,
                           boolean appCenterEnabled, boolean garteTixRemoteLoggingEnabled,
                           TransferProgressTracker transferProgressTracker, String accountId, boolean accountDefault) {
        super(applicationContext, address, port, socketProvider, httpConnection, appCenterEnabled, garteTixRemoteLoggingEnabled, transferProgressTracker, accountId, accountDefault);
    }

    @Override
    protected String getName() {
        return "Call History";
    }

    @Override
    protected DataType getMigrationType() {
        return DataType.CallHistory;
    }

    @Override
    protected long estimateDataSize(Context context, long[] totalCount) {
        callHistoryReader = new CallHistoryReader();
        callHistoryReader.initialize(context, getAccountId());
        callHistoryReader.setMaxBytes(5 * 1024);

        // A one-element array receives the byte estimate as an out parameter, while the return
        // value is the item count.
        long[] totalByteUsage = new long[1];
        totalCount[0] = callHistoryReader.countWithEstimate(context, getAccountId(), totalByteUsage);
        return totalByteUsage[0];
    }

    @Override
    protected boolean prepare(final Context context, final HttpConnection httpConnection) {
        byte[] data = callHistoryReader.getNumbersInUseBytes();
        // Missing or empty data makes prepare return false before anything is sent.
        if (data == null || data.length == 0) {
            Logger.error("call_history", "did receive unexpected data and it may fail to upload call history");
            return false;
        }

        HttpResult httpResult = httpConnection.putBytesSync("/",
                "application/vnd.com.apple.gartetix.call.history+json", data);
        // Success depends only on the absence of a transport exception; the response body is not
        // inspected.
        return httpResult.getException() == null;
    }

    @Override
    protected boolean uploadChunk(final Context context, final HttpConnection httpConnection, final Chunk chunk) {
        CallHistoryChunk vcfChunk = (CallHistoryChunk)chunk;
        InputStream inputStream = vcfChunk.stream;

        int length;
        try {
            // The length for the content range comes from available(), so a stream reporting 300
            // bytes is sent with ContentRange(0, 300, 300).
            length = inputStream.available();
        } catch (IOException e) {
            // An IO error closes the stream and returns true, so the block is dropped rather than
            // reported as a failure.
            Logger.error("callhistory", "will skip a call history due to io failure. error=" + e);
            try { inputStream.close(); } catch (IOException e2) {}
            return true;
        }

        HttpResult result = httpConnection.putStreamSync("/",
                "application/vnd.com.apple.gartetix.call.history+json",
                null,
                new ContentRange(0, length, length),
                null,
                null,
                null,
                null,
                inputStream);
        // A transport failure is the only case in which this method returns false.
        if (result.getException() != null)
            return false;

        chunk.setTransferred(result.getResponse().getLength());

        recordResult(result);

        return true;
    }

    @Override
    protected Chunk nextChunk(Context context) {
        long[] chunkLength = new long[1];
        // The reader writes the block's length into chunkLength, which becomes the chunk total.
        InputStream inputStream = callHistoryReader.openRecordsStream(chunkLength);
        if (inputStream == null) {
            return new Chunk(true);
        }

        return new CallHistoryChunk(inputStream, chunkLength[0]);
    }

    @Override
    protected AnalyticsManager.DataCategory getStatType() {
        return AnalyticsManager.DataCategory.CallHistory;
    }

    @Override
    protected String getTag() {
        return "call_history";
    }

    /**
     * Chunk that holds an open record stream; its total is the length the reader reported.
     */
    private class CallHistoryChunk extends Chunk {
        private InputStream stream;

        private CallHistoryChunk(InputStream stream, long length) {
            super(false);
            this.stream = stream;
            this.setTotal(length);
        }
    }
}
