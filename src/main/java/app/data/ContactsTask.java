/*
 * Uploads contacts as vCard streams, one batch per chunk. estimateDataSize creates the
 * ContactVCardReader for the account with a 5 KB limit and counts the contacts. nextChunk opens a
 * stream from offset and records where the batch began. uploadChunk sends the stream through
 * uploadVCard and, on a transport failure, reopens it from the recorded start so the chunk holds a
 * fresh stream for the same contacts. cleanup closes the reader.
 */
package app.data;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import app.analytics.AnalyticsManager;
import app.contacts.ContactVCardReader;
import app.logging.Logger;
import app.migration2.TransferProgressTracker;
import gartetix.http.ContentRange;
import gartetix.http.HttpConnection;
import gartetix.http.HttpResult;
import gartetix.http.SslSocketProvider;

public class ContactsTask extends Migrator {
    /**
     * Index where the next batch starts, taken from the index the reader writes back.
     */
    private int offset;

    private ContactVCardReader contactReader;

    public ContactsTask(Context applicationContext, InetAddress address, int port, SslSocketProvider socketProvider, HttpConnection httpConnection, boolean appCenterEnabled
        , boolean garteTixRemoteLoggingEnabled, TransferProgressTracker transferProgressTracker, String accountId, boolean accountDefault) {
        super(applicationContext, address, port, socketProvider, httpConnection, appCenterEnabled, garteTixRemoteLoggingEnabled, transferProgressTracker, accountId, accountDefault);
    }

    @Override
    protected String getName() {
        return "Contacts";
    }

    @Override
    protected DataType getMigrationType() {
        return DataType.Contact;
    }

    @Override
    protected long estimateDataSize(final Context context, long[] totalCount) {
        contactReader = new ContactVCardReader();
        contactReader.initialize(context, getAccountId());
        contactReader.setMaxBytes(5 * 1024);
        totalCount[0] = contactReader.countContacts(context);

        // Estimates 512 bytes per contact, so 200 contacts give 102400 bytes.
        return totalCount[0] * 512;
    }

    /**
     * Returns true both on success and when the stream's length cannot be read. It returns false
     * only on a transport failure, which uploadChunk treats as the cue to reopen.
     */
    private boolean uploadVCard(final HttpConnection httpConnection, final Chunk chunk, final InputStream inputStream) {
        int length;
        try {
            length = inputStream.available();
        } catch (IOException e) {
            Logger.error("contact", "will skip a contact due to io failure. error=" + e);
            // The unreadable stream is closed and skipped; returning true keeps the task going.
            try { inputStream.close(); } catch (IOException e2) {}
            return true;
        }

        // A stream with 2048 bytes available is described as ContentRange(0, 2048, 2048).
        ContentRange contentRange = new ContentRange(0, length, length);
        HttpResult result = httpConnection.putStreamSync("/", "text/vcard",
                null, contentRange, null, null, null, null, inputStream);
        if (result.getException() != null)
            return false;

        chunk.setTransferred(result.getResponse().getLength());

        recordResult(result);

        return true;
    }

    @Override
    protected boolean uploadChunk(final Context context, final HttpConnection httpConnection, final Chunk chunk) {
        ContactChunk contactChunk = (ContactChunk) chunk;
        boolean result = uploadVCard(httpConnection, chunk, contactChunk.stream);
        // True also covers a skipped stream, so only a transport failure reaches the reopen path.
        if (result) {
            return true;
        }

        // on failure, reopen a stream at the chunk's index
        int[] index = new int[] {contactChunk.index};
        int[] length = new int[1];
        contactChunk.stream = contactReader.openVCardStream(context, index, length);
        // The total is reset to the reopened batch's length, which the reader writes into length.
        chunk.setTotal(length[0]);
        if (contactChunk.stream == null) {
            Logger.error("contact", "failed to transfer contacts because could not export contacts with the current context.");
            // If the stream cannot be reopened, true is returned so the task moves on instead of
            // failing on this chunk.
            return true;
        }

        // False reports the failed upload, while the chunk now holds a fresh stream for the same
        // contacts.
        return false;
    }

    @Override
    protected Chunk nextChunk(Context context) {
        int start = offset;
        int[] index = new int[] {offset};
        int[] length = new int[1];
        InputStream inputStream = contactReader.openVCardStream(context, index, length);
        if (inputStream == null) {
            return new Chunk(true);
        }

        // The next batch starts where this one ended; the chunk keeps where this one started, so
        // a failed upload reopens the same contacts.
        offset = index[0];
        return new ContactChunk(start, inputStream, length[0]);
    }

    @Override
    protected void cleanup() {
        // The null check covers a cleanup that runs before estimateDataSize has created the
        // reader.
        if (contactReader != null)
            contactReader.close();
    }

    @Override
    protected AnalyticsManager.DataCategory getStatType() {
        return AnalyticsManager.DataCategory.Contacts;
    }

    @Override
    protected String getTag() {
        return "contact";
    }

    private class ContactChunk extends Chunk {
        int index;
        private InputStream stream;

        private ContactChunk(int offset, InputStream stream, long total) {
            super(false);
            this.index = offset;
            this.stream = stream;
            this.setTotal(total);
        }
    }
}
