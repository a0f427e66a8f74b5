package app.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.apple.movetoios.MainApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.core.AppContextHolder;
import app.core.PermissionChecker;
import app.io.BoundedInputStream;
import app.logging.Logger;
import app.transfer.DataItem;
import media.query.MediaCursorReader;
import media.query.VideoCursorReader;

public class MediaStoreQuery {
    private long queryCount(int dataType, long[] idGroup) {
        Context context;
        if (!new PermissionChecker().hasMediaAccess() || (context = AppContextHolder.getContext()) == null) {
            return 0;
        }
        // Type 3 reads with MediaCursorReader and any other type with VideoCursorReader.
        return (dataType == 3 ? new MediaCursorReader(false) : new VideoCursorReader(false)).queryCount(context, idGroup);
    }

    private DataItem[] queryMediaFiles(int dataType) {
        Uri uri;
        String idCol;
        String mimeCol;
        String sizeCol;
        String bucketDisplayNameCol;
        if (!new PermissionChecker().hasMediaAccess()) {
            return new DataItem[0];
        }
        // Only types 3 and 5 get a content URI and column names. Any other type leaves them null
        // and ends with an empty array.
        if (dataType != 3) {
            if (dataType != 5) {
                idCol = null;
                mimeCol = null;
                sizeCol = null;
                bucketDisplayNameCol = null;
                uri = null;
            } else {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                sizeCol = MediaStore.MediaColumns.SIZE;
                bucketDisplayNameCol = "bucket_display_name";
                mimeCol = "mime_type";
                idCol = "_id";
            }
        } else {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            sizeCol = MediaStore.MediaColumns.SIZE;
            bucketDisplayNameCol = "bucket_display_name";
            mimeCol = "mime_type";
            idCol = "_id";
        }
        if (uri == null) {
            Logger.e("ContentResolverMedia", "did not find contentURI");
            return new DataItem[0];
        }
        String[] columns = {idCol, mimeCol, sizeCol, bucketDisplayNameCol};
        Context context = AppContextHolder.getContext();
        if (context == null) {
            Logger.warn("ContentResolverMedia", "The application is in a state that is not allowed to request ContentResolver.");
            return new DataItem[0];
        }
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            Logger.warn("ContentResolverMedia", "The application is in a state that is not allowed to request ContentResolver.");
            return new DataItem[0];
        }
        Cursor cursor = resolver.query(uri, columns, null, null, null);
        if (cursor == null) {
            Logger.e("ContentResolverMedia", "cursor was not initialized properly");
            return new DataItem[0];
        }
        if (cursor.moveToFirst()) {
            int idPos = cursor.getColumnIndex(idCol);
            int mimePos = cursor.getColumnIndex(mimeCol);
            cursor.getColumnIndex(sizeCol);
            int bucketPos = cursor.getColumnIndex(bucketDisplayNameCol);
            List itemList = new ArrayList();
            do {
                String id = cursor.getString(idPos);
                if (id != null) {
                    Uri contentUri = Uri.withAppendedPath(uri, id);
                    // The require-original URI is used only to open the descriptor for the size;
                    // the item name comes from the plain content URI.
                    Uri originalUri = MediaStore.setRequireOriginal(contentUri);
                    String[] sections = contentUri.toString().split("://");
                    if (sections.length != 2) {
                        Logger.e("ContentResolverMedia", "contentURI has an unexpected value : " + contentUri);
                    } else {
                        String mime = cursor.getString(mimePos);
                        if (mime == null) {
                            // A null MIME falls back to "image/jpeg" for both images and videos,
                            // which gives the extension "jpeg".
                            mime = "image/jpeg";
                        }
                        String[] rawMimes = mime.split("/");
                        if (rawMimes.length != 2) {
                            Logger.e("ContentResolverMedia", "mime has an unexpected value : " + mime);
                        } else {
                            long statSize = 0;
                            try {
                                ParcelFileDescriptor fd = resolver.openFileDescriptor(originalUri, "r", null);
                                if (fd == null) {
                                    Logger.e("ContentResolverMedia", "descriptor was not initialized properly");
                                    // In a do-while, continue jumps to the cursor.moveToNext()
                                    // condition, so a row without a descriptor is skipped and
                                    // iteration goes on.
                                    continue;
                                } else {
                                    statSize = fd.getStatSize();
                                    fd.close();
                                }
                            } catch (IOException ex) {
                                Logger.e("ContentResolverMedia", ex.getMessage());
                                // An open failure skips only this row, in the same way.
                                continue;
                            }
                            if (statSize == 0) {
                                Logger.e("ContentResolverMedia", "stat size is zero");
                            } else {
                                String sizeText = String.valueOf(statSize);
                                String bucketDisplayName = cursor.getString(bucketPos);
                                String suffixMime = rawMimes[1];
                                // For example, id 42 with MIME "video/mp4" under the video URI
                                // becomes "media/external/video/media/42.mp4".
                                String fileName = String.format("%s.%s", sections[1], suffixMime);
                                DataItem item = new DataItem();
                                item.setItemId(fileName);
                                // The timestamp and the size text both carry the stat size in
                                // bytes.
                                item.setTimestamp(statSize);
                                item.setItemSize(sizeText);
                                item.setDataType(dataType);
                                item.setBucket(bucketDisplayName);
                                itemList.add(item);
                            }
                        }
                    }
                }
            } while (cursor.moveToNext());
            cursor.close();
            return (DataItem[]) itemList.toArray(new DataItem[itemList.size()]);
        }
        cursor.close();
        return new DataItem[0];
    }

    public InputStream openStream(String encodedUri, long size, int batchSize) {
        InputStream stream = null;
        int tailQue = encodedUri.lastIndexOf(46);
        String normalUri = String.format("%s://%s", "content", encodedUri.substring(0, tailQue));
        Context context = MainApplication.getAppContext();
        ContentResolver contentResolver = context.getContentResolver();
        Uri contentUri = MediaStore.setRequireOriginal(Uri.parse(normalUri));
        try {
            // A negative size returns the raw stream; otherwise the stream is wrapped in
            // BoundedInputStream with the size and batch size. An IOException is logged and null
            // is returned.
            if (size < 0) {
                stream = contentResolver.openInputStream(contentUri);
            } else {
                stream = new BoundedInputStream(contentResolver.openInputStream(contentUri), size, batchSize);
            }
        } catch (IOException e) {
            Logger.e("ContentResolverMedia", "could not open an input stream");
        }
        return stream;
    }

    public long getCount(int dataType, long[] idGroup) {
        try {
            return queryCount(dataType, idGroup);
        } catch (UnsupportedOperationException | NullPointerException e) {
            return 0L;
        }
    }

    public DataItem[] getMediaFiles(int dataType) {
        try {
            return queryMediaFiles(dataType);
        } catch (UnsupportedOperationException | NullPointerException e) {
            return new DataItem[0];
        }
    }

    /**
     * Types 3 and 5 give "image" and "video", and any other type gives "application"; the subtype
     * is the text after the last dot. For example, type 5 with "media/external/video/media/42.mp4"
     * gives "video/mp4". A name with no dot, or with only a leading dot, gives
     * "video/octet-stream".
     */
    public String getMimeType(int dataType, String fileName) {
        String mimeRoot;
        if (dataType != 3) {
            if (dataType != 5) {
                mimeRoot = "application";
            } else {
                mimeRoot = "video";
            }
        } else {
            mimeRoot = "image";
        }
        int slashN = fileName.lastIndexOf(".");
        String mimeTail = "octet-stream";
        if (slashN > 0) {
            mimeTail = fileName.substring(slashN + 1);
        }
        return String.format("%s/%s", mimeRoot, mimeTail);
    }

    public boolean isMediaUri(String fileName) {
        int tailQue = fileName.lastIndexOf(47);
        String normalUri = String.format("%s://%s", "content", fileName.substring(0, tailQue));
        return normalUri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()) || normalUri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());
    }
}
