package app.documentfile;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;

/**
 * Single-column queries on one document's provider row. A failed query, or a row that is missing
 * or null, gives the default value (null, false or 0) and never throws.
 */
final class DocumentQueries {

    private DocumentQueries() {
    }

    static String getName(Context context, Uri uri) {
        return queryForString(context, uri, DocumentsContract.Document.COLUMN_DISPLAY_NAME, null);
    }

    static boolean isDirectory(Context context, Uri uri) {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(
                queryForString(context, uri, DocumentsContract.Document.COLUMN_MIME_TYPE, null));
    }

    /**
     * Readable needs both a read grant on the URI and a row with a MIME type; a document the
     * provider no longer lists has none.
     */
    static boolean canRead(Context context, Uri uri) {
        if (context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return !TextUtils.isEmpty(
                queryForString(context, uri, DocumentsContract.Document.COLUMN_MIME_TYPE, null));
    }

    static long length(Context context, Uri uri) {
        return queryForLong(context, uri, DocumentsContract.Document.COLUMN_SIZE, 0L);
    }

    private static String queryForString(Context context, Uri uri, String column, String defaultValue) {
        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            return defaultValue;
        } catch (Exception e) {
            Log.w("DocumentFile", "Failed query: " + e);
            return defaultValue;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static long queryForLong(Context context, Uri uri, String column, long defaultValue) {
        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
            return defaultValue;
        } catch (Exception e) {
            Log.w("DocumentFile", "Failed query: " + e);
            return defaultValue;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
