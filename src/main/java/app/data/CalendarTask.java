/*
 * Uploads calendar events in batches as text/calendar PUTs. estimateDataSize sets up an
 * EventCounter for the account, passes it a 4 MB limit and counts the events. nextChunk asks the
 * reader for the batch starting at offset and takes back the bytes, the next index and the item
 * count. uploadChunk sends those bytes.
 */
package app.data;

import android.content.Context;

import java.net.InetAddress;

import app.analytics.AnalyticsManager;
import calendar.EventCounter;
import app.migration2.TransferProgressTracker;
import gartetix.http.HttpConnection;
import gartetix.http.HttpResult;
import gartetix.http.SslSocketProvider;

public class CalendarTask extends Migrator {
    /**
     * Start index of the next batch; it is replaced by the index the reader writes back.
     */
    private int offset;

    private EventCounter calendarReader;

    public CalendarTask(Context applicationContext, InetAddress address, int port, SslSocketProvider socketProvider, HttpConnection httpConnection, boolean appCenterEnabled
        , boolean garteTixRemoteLoggingEnabled, TransferProgressTracker transferProgressTracker, String accountId, boolean accountDefault) {
        super(applicationContext, address, port, socketProvider, httpConnection, appCenterEnabled, garteTixRemoteLoggingEnabled, transferProgressTracker, accountId, accountDefault);
    }

    @Override
    protected String getName() {
        return "Calendar";
    }

    @Override
    protected DataType getMigrationType() {
        return DataType.Calendar;
    }

    @Override
    protected long estimateDataSize(final Context context, long[] totalCount) {
        calendarReader = new EventCounter();
        calendarReader.initialize(context, getAccountId());

        // 4L keeps the product in long arithmetic: 4 * 1024 * 1024 = 4194304.
        calendarReader.setMaxBytes(4L * 1024 * 1024);

        totalCount[0] = calendarReader.countEvents(context);

        // Estimates 256 bytes per event, so 1000 events give 256000 bytes.
        return totalCount[0] * 256;
    }

    @Override
    protected boolean uploadChunk(Context context, HttpConnection httpConnection, Chunk chunk) {
        CalendarChunk calendarChunk = (CalendarChunk)chunk;
        HttpResult response = httpConnection.putBytesSync("/", "text/calendar", calendarChunk.data);
        if (response.getException() != null)
            return false;
        chunk.setTransferred(response.getResponse().getLength());
        recordResult(response);

        return true;
    }

    @Override
    protected Chunk nextChunk(Context context) {
        // Single-element arrays act as in-out parameters: the reader gets the start index and
        // writes back the next index and the batch's item count.
        int[] index = new int[] {offset};
        int[] itemCount = new int[1];
        byte[] data = calendarReader.readChunk(index, itemCount);
        if (data == null)
            return new Chunk(true);

        // Offset moves only after a non-null batch, so the end-of-data case leaves it unchanged.
        offset = index[0];
        return new CalendarChunk(data, itemCount[0]);
    }

    @Override
    protected AnalyticsManager.DataCategory getStatType() {
        return AnalyticsManager.DataCategory.Calendars;
    }

    @Override
    protected String getTag() {
        return "calendar";
    }

    private class CalendarChunk extends Chunk {
        private byte[] data;
        private CalendarChunk(byte[] data, long total) {
            super(false);
            this.data = data;
            setTotal(total);
        }
    }
}
