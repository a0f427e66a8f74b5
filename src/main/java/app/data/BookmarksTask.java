/*
 * Uploads bookmarks one per chunk, each as its own JSON PUT, and extends Migrator with a nextChunk
 * hook. estimateDataSize opens a cursor reader for the account and counts the bookmarks. nextChunk
 * reads the bookmark at offset and wraps it in a BookmarkItem, and uploadChunk serializes and
 * sends the bookmark carried by that chunk.
 */
package app.data;

import android.content.Context;

import java.net.InetAddress;

import app.analytics.AnalyticsManager;
import app.migration2.TransferProgressTracker;
import bookmarks.Bookmark;
import bookmarks.BookmarkCursorReader;
import gartetix.http.HttpConnection;
import gartetix.http.HttpResult;
import gartetix.http.SslSocketProvider;

public class BookmarksTask extends Migrator {
    private BookmarkCursorReader bookmarkReader;
    /**
     * Position of the next bookmark to read; nextChunk advances it only when a bookmark was found.
     */
    int offset;

    public BookmarksTask(Context applicationContext, InetAddress address, int port, SslSocketProvider socketProvider, HttpConnection httpConnection, boolean appCenterEnabled
        , boolean garteTixRemoteLoggingEnabled, TransferProgressTracker transferProgressTracker, String accountId, boolean accountDefault) {
        super(applicationContext, address, port, socketProvider, httpConnection, appCenterEnabled, garteTixRemoteLoggingEnabled, transferProgressTracker, accountId, accountDefault);
    }

    @Override
    protected String getName() {
        return "Bookmarks";
    }

    @Override
    protected DataType getMigrationType() {
        return DataType.Bookmark;
    }

    @Override
    protected long estimateDataSize(final Context context, long[] totalCount) {
        bookmarkReader = new BookmarkCursorReader();
        bookmarkReader.open(context, getAccountId());
        long bookmarkCount = bookmarkReader.getBookmarkCount(context);
        totalCount[0] = bookmarkCount;
        // Estimates 1 KB per bookmark, so 40 bookmarks give 40960 bytes.
        return bookmarkCount * 1024;
    }

    @Override
    protected boolean uploadChunk(final Context context, final HttpConnection httpConnection, final Chunk chunk) {
        // The cast assumes the chunk came from nextChunk as a BookmarkItem.
        byte[] response = ((BookmarkItem)chunk).bookmark.serialize();
        // A bookmark that fails to serialize counts as handled, and nothing is recorded as
        // transferred for it.
        if (response == null)
            return true;

        HttpResult result = httpConnection.putBytesSync("/", "application/vnd.com.apple.gartetix.bookmark+json", response);
        if (result.getException() != null) {
            return false;
        }
        chunk.setTransferred(result.getResponse().getLength());

        recordResult(result);

        return true;
    }

    @Override
    protected Chunk nextChunk(Context context) {
        Bookmark bookmark = bookmarkReader.readBookmark(offset);
        if (bookmark == null)
            return new Chunk(true);

        offset++;
        return new BookmarkItem(bookmark, 1);
    }


    @Override
    protected AnalyticsManager.DataCategory getStatType() {
        return AnalyticsManager.DataCategory.Bookmarks;
    }

    @Override
    protected String getTag() {
        return "bookmark";
    }

    /**
     * Chunk that carries a single bookmark; nextChunk gives it a total of one item.
     */
    private class BookmarkItem extends Chunk {
        private Bookmark bookmark;

        private BookmarkItem(Bookmark bookmark, long total) {
            super(false);
            this.bookmark = bookmark;
            setTotal(total);
        }
    }

}
