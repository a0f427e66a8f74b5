/*
 * Lists image or video files from MediaStore by their file-system path and counts media for a
 * group of ids. It returns empty results instead of throwing when media access, a context, a
 * resolver or a cursor is missing. The public methods wrap private queries and turn certain
 * runtime exceptions into 0 or an empty array.
 */
package app.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.AppContextHolder;
import app.core.PermissionChecker;
import app.logging.Logger;
import app.transfer.DataItem;
import media.query.MediaCursorReader;
import media.query.VideoCursorReader;

public class LegacyMediaQuery {
    private long queryCount(int dataType, long[] idGroup) {
        Context context;
        if (!new PermissionChecker().hasMediaAccess() || (context = AppContextHolder.getContext()) == null) {
            return 0;
        }
        // Data type 3 uses MediaCursorReader; every other value, not only 5, uses
        // VideoCursorReader.
        return (dataType == 3 ? new MediaCursorReader(false) : new VideoCursorReader(false)).queryCount(context, idGroup);
    }

    private DataItem[] queryFiles(int dataType) {
        Uri uri;
        String pathCol;
        String sizeCol;
        if (!new PermissionChecker().hasMediaAccess()) {
            return new DataItem[0];
        }
        // Only type 3 (the images collection) and type 5 (the video collection) map to a content
        // URI. Any other type leaves the URI null and ends with an empty array below.
        if (dataType != 3) {
            if (dataType != 5) {
                pathCol = null;
                sizeCol = null;
                uri = null;
            } else {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                sizeCol = MediaStore.MediaColumns.SIZE;
                pathCol = "_data";
            }
        } else {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            sizeCol = MediaStore.MediaColumns.SIZE;
            pathCol = "_data";
        }
        if (uri == null) {
            Logger.e("ContentResolverMediaFile", "did not find contentURI");
            return new DataItem[0];
        }
        String[] columns = {pathCol, sizeCol};
        Context context = AppContextHolder.getContext();
        if (context == null) {
            Logger.warn("ContentResolverMediaFile", "The application is in a state that is not allowed to request ContentResolver.");
            return new DataItem[0];
        }
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            Logger.warn("ContentResolverMediaFile", "The application is in a state that is not allowed to request ContentResolver.");
            return new DataItem[0];
        }
        Cursor cursor = resolver.query(uri, columns, null, null, null);
        if (cursor == null) {
            Logger.e("ContentResolverMediaFile", "cursor was not initialized properly");
            return new DataItem[0];
        }
        if (cursor.moveToFirst()) {
            int pathPos = cursor.getColumnIndex(pathCol);
            cursor.getColumnIndex(sizeCol);
            List itemList = new ArrayList();
            do {
                String path = cursor.getString(pathPos);
                if (path == null) {
                    Logger.e("ContentResolverMediaFile", "path is null");
                } else {
                    // The id drops one leading slash, so "/storage/emulated/0/DCIM/a.jpg" becomes
                    // "storage/emulated/0/DCIM/a.jpg".
                    String normalizedPath = path.startsWith("/") ? path.substring(1) : path;
                    // Size is read from the file at the path, not from the cursor. File.length
                    // gives 0 for a missing file, so such rows are skipped with the zero-size log.
                    long statSize = new File(path).length();
                    if (statSize == 0) {
                        Logger.e("ContentResolverMediaFile", "size is zero");
                    } else {
                        String sizeText = Long.toString(statSize);
                        DataItem item = new DataItem();
                        item.setItemId(normalizedPath);
                        // The timestamp and the size text both receive the byte length.
                        item.setTimestamp(statSize);
                        item.setItemSize(sizeText);
                        item.setDataType(dataType);
                        itemList.add(item);
                    }
                }
            } while (cursor.moveToNext());
            // The cursor is closed both here after the rows are read and below when moveToFirst
            // finds no rows.
            cursor.close();
            return (DataItem[]) itemList.toArray(new DataItem[itemList.size()]);
        }
        cursor.close();
        return new DataItem[0];
    }

    public long getCount(int dataType, long[] idGroup) {
        try {
            return queryCount(dataType, idGroup);
        } catch (UnsupportedOperationException | NullPointerException e) {
            return 0L;
        }
    }

    public DataItem[] getFiles(int dataType) {
        try {
            return queryFiles(dataType);
        } catch (UnsupportedOperationException e) {
            return new DataItem[0];
        }
    }
}
