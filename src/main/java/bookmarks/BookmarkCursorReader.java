/*
 * Reads browser bookmarks from a content provider one row at a time, resuming after the last id
 * stored in MigrationStatePrefs. open() must come first: it loads the stored id and queries the
 * rows with larger ids in ascending id order. readBookmark() returns rows by position, and it
 * stores the previously returned id before each move. getBookmarkCount() counts the open cursor's
 * rows, or runs its own id-only query when no cursor is open.
 */
package bookmarks;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.migration2.MigrationStatePrefs;
import content.ContentResolverWrapper;
import app.logging.Logger;

public class BookmarkCursorReader {

    private final String BOOKMARKS_URI = "content://browser/bookmarks";
    private final String ID_COLUMN = "_id";
    private final String BOOKMARK_TABLE = "bookmark";
    private final String TITLE_COLUMN = "title";
    private final String URL_COLUMN = "url";
    private final String FAVICON_COLUMN = "favicon";

    private ContentResolverWrapper contentQueryHelper;
    private Cursor cursor;
    private MigrationStatePrefs bookmarkStore;
    private String lastBookmarkId;

    public BookmarkCursorReader() {

    }

    /**
     * Each call stores the id returned by the call before it, so a bookmark counts as done only
     * when the next one is requested. Example: reading positions 0, 1 and 2 stores the ids of rows
     * 0 and 1, so a restart resumes at row 2.
     */
    public Bookmark readBookmark(int position) {
        if (this.cursor == null) {
            return null;
        }

        if (this.lastBookmarkId != null) {
            this.bookmarkStore.setValue(MigrationStatePrefs.DataType.Bookmark, this.lastBookmarkId);
        }
        this.cursor.moveToPosition(position);

        if (!this.cursor.isBeforeFirst() && !this.cursor.isAfterLast()) {
            int idColumn = this.cursor.getColumnIndex(ID_COLUMN);
            int titleColumn = this.cursor.getColumnIndex(TITLE_COLUMN);
            int urlColumn = this.cursor.getColumnIndex(URL_COLUMN);
            int faviconColumn = this.cursor.getColumnIndex(FAVICON_COLUMN);

            String id = this.cursor.getString(idColumn);
            String title = this.cursor.getString(titleColumn);
            String url = this.cursor.getString(urlColumn);
            byte[] favicon = this.cursor.getBlob(faviconColumn);

            this.lastBookmarkId = id;
            return new Bookmark(id, title, url, favicon);
        }

        // Reached when the position lies before the first row or after the last, for example a
        // position equal to the row count.
        this.cursor.close();
        Logger.info("bookmark", "cursor is EOF.");
        return null;
    }

    /**
     * With a cursor open, returns only the rows past the stored id. Otherwise counts all bookmark
     * rows, and returns 0 when the query yields no cursor.
     */
    public long getBookmarkCount(Context context) {
        if (this.cursor != null) {
            return this.cursor.getCount();
        }

        ContentResolver contentResolver = context.getContentResolver();
        String[] columns = new String[] {
            ID_COLUMN
        };
        Uri uri = Uri.parse(BOOKMARKS_URI);
        Cursor bookmarkCursor = contentResolver.query(uri, columns, null, null, null);
        if (bookmarkCursor == null) {
            Logger.error("m2ios", "BookmarkContentResolver did not have a cursor.");
            return 0;
        } else {
            long count = bookmarkCursor.getCount();
            bookmarkCursor.close();
            return count;
        }
    }

    public void open(Context context, String preferenceKey) {
        ContentResolver cr = context.getContentResolver();
        this.contentQueryHelper = new ContentResolverWrapper(cr);

        this.bookmarkStore = new MigrationStatePrefs(context, preferenceKey);
        this.lastBookmarkId = this.bookmarkStore.getValue(MigrationStatePrefs.DataType.Bookmark);

        String[] columns = new String[] { ID_COLUMN, BOOKMARK_TABLE, TITLE_COLUMN, URL_COLUMN, FAVICON_COLUMN };
        Uri bookmarksUri = Uri.parse(this.BOOKMARKS_URI);
        // Resume filter: with a stored id such as 42, the query keeps the rows with _id > 42; with
        // no stored id, it reads every row.
        String selection = this.lastBookmarkId == null ? null : ID_COLUMN + " > " + this.lastBookmarkId;
        String sortOrder = new StringBuilder().append(ID_COLUMN).append(" ASC").toString();

        this.cursor = this.contentQueryHelper.query(
            bookmarksUri,
            columns,
            selection,
            null,
            sortOrder
        );
    }

}
