/*
 * Reads recorded audio entries from the media store in ascending id order and hands them out in
 * batches. Progress is kept in MigrationStatePrefs, so a later run resumes after the last id
 * already handed out. initCursor runs first, and fetchSize calls it if needed; below API 31 it
 * does nothing and the cursor stays null. fetchSize counts the pending entries and estimates their
 * size, leaving the cursor on the first row. Each loadMemos call then persists the previous
 * batch's last id and returns the next batch. All of these methods share one cursor, whose
 * position carries the batching state from one call to the next.
 */
package garvibex;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import content.ContentResolverWrapper;
import app.logging.Logger;
import app.migration2.MigrationStatePrefs;

public class GarviBexLoader {
    private Uri contentUri;
    private Cursor cursor;
    private String lastSavedId;
    private MigrationStatePrefs recordStore;

    /**
     * Prefers the last dot-separated part of the name, lowercased, so memo.M4A gives m4a. With no
     * dot, or only a trailing dot as in "memo.", it falls back to the MIME subtype as it stands,
     * so audio/mp4 gives mp4. A MIME type without exactly one slash yields null.
     */
    private String getExtension(String name, String mimeType) {
        if (name != null) {
            String[] components = name.split("\\.");
            if (components.length >= 2) {
                return components[components.length - 1].toLowerCase();
            }
        }
        String[] components = mimeType.split("/");
        if (components.length == 2) {
            return components[1];
        }
        return null;
    }

    /**
     * Returns the number of pending rows. When out is given and there are rows, it writes their
     * total size plus 1024 per row to out[0]: rows of 1000, 2000 and 3000 bytes give a return of 3
     * and out[0] of 9072. With no rows, out is left untouched.
     */
    public long fetchSize(Context cxt, String prefsFileName, long[] out) {
        if (this.cursor == null) {
            this.initCursor(cxt, prefsFileName);
            // Below API 31, or when the query fails, the cursor stays null and 0 is reported.
            if (this.cursor == null) {
                return 0;
            }
        }
        long totalFileSize = 0;
        long n;
        if (this.cursor.moveToFirst() == false) {
            n = 0;

        } else {
            // 戻り値を返す前にcursorをfirstに戻しておく
            n = this.cursor.getCount();
            int size_column_index = this.cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE);
            do {
                long fileSize = this.cursor.getLong(size_column_index);
                totalFileSize += fileSize;
            } while (this.cursor.moveToNext());

            totalFileSize += 1024 * n;
            if (out != null) {
                out[0] = totalFileSize;
            }
            this.cursor.moveToFirst();
        }
        return n;
    }

    public GarviBex[] loadMemos() {
        // The id saved here belongs to the last entry of the previous batch, so an entry is
        // recorded as migrated only once the caller asks for the next batch.
        if (this.lastSavedId != null) {
            this.recordStore.setValue(MigrationStatePrefs.DataType.GarviBex, this.lastSavedId);
        }

        if (this.cursor == null || this.cursor.isClosed()) {
            return null;
        }
        // Reaching here with the cursor past the end means the last batch has already been
        // returned, or the query found nothing. The cursor is closed, so every later call returns
        // null straight away.
        if (this.cursor.isBeforeFirst() || this.cursor.isAfterLast()) {
            Logger.warn("voice_memo", "cursor is EOF");
            this.cursor.close();
            return null;
        }
        final int maxFileSize = 4 * 1024 * 1024; // 4MBを超える分は一度に移行しない

        int id_column_index = this.cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
        int name_column_index = this.cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME);
        int title_column_index = this.cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
        int date_column_index = this.cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATE_TAKEN);
        int mime_column_index = this.cursor.getColumnIndex(MediaStore.Audio.AudioColumns.MIME_TYPE);
        int fileSizeIndex = this.cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE);
        List<GarviBex> voiceMemos = new ArrayList<>();
        long totalFileSize = 0;
        // A do-while is used because the cursor already points at the first row to process, placed
        // there by initCursor, by fetchSize, or by the previous batch's break.
        do {
            long garviBexId = this.cursor.getLong(id_column_index);
            String displayName = this.cursor.getString(name_column_index);
            String titleName = this.cursor.getString(title_column_index);
            long dateTaken = this.cursor.getLong(date_column_index);
            String mimeType = this.cursor.getString(mime_column_index);
            long fileSize = this.cursor.getLong(fileSizeIndex);

            // 不正なレコードはログに残して次のレコードへ進む
            if (mimeType == null) {
                // A continue in a do-while still advances the cursor, so an invalid row is skipped
                // in this pass; a batch made only of invalid rows returns an empty array rather
                // than null.
                Logger.error("voice_memo", "invalid mime type");
                continue;
            }
            String extension = getExtension(displayName, mimeType);
            if (extension == null) {
                Logger.error("voice_memo", "failed to extract extension");
                continue;
            }
            if (displayName == null) {
                if (titleName == null) {
                    Logger.error("voice_memo", "invalid display name and title");
                    continue;
                }
                // A missing display name is rebuilt from the title and the extension, so title
                // memo with audio/mp4 gives memo.mp4.
                displayName = titleName + "." + extension;
            }
            // Example: with sizes of 3 MB and then 2 MB, the first call returns only the 3 MB
            // entry and breaks without calling moveToNext, so the next call starts on the 2 MB
            // entry.
            totalFileSize += fileSize;
            if (totalFileSize > maxFileSize && voiceMemos.size() > 0) {
                // すでに別のfileを読み込んでいる場合のみ break
                // じゃないと単一の大容量のボイスメモファイル(4MB以上)が永遠に送信されない
                break;
            }

            // The item URI is the collection URI with the row id appended.
            Uri fileUri = ContentUris.withAppendedId(this.contentUri, garviBexId);
            GarviBex memo = new GarviBex(garviBexId, fileUri, displayName, extension, dateTaken, mimeType, fileSize);
            voiceMemos.add(memo);
            // Updated for each added entry, so it ends as the id of the batch's last entry and is
            // written out on the next call.
            this.lastSavedId = memo.getIdString();
        }
        while (this.cursor.moveToNext());

        Logger.info("voice_memo", "count=" + voiceMemos.size() + ", size=" + totalFileSize);
        return voiceMemos.toArray(new GarviBex[0]);
    }

    public void initCursor(Context cxt, String prefsFileName) {
        int osVersion = Build.VERSION.SDK_INT;
        // Below API 31 nothing is initialized, so recordStore and contentUri stay null as well.
        if (osVersion < 31) {
            return;
        }
        ContentResolver baseResolver = cxt.getContentResolver();
        ContentResolverWrapper resolver =  new ContentResolverWrapper(baseResolver);

        this.recordStore = new MigrationStatePrefs(cxt, prefsFileName);
        this.lastSavedId = recordStore.getValue(MigrationStatePrefs.DataType.GarviBex);
        Logger.info("voice_memo", "saved_voice_memo_id=" + this.lastSavedId);

        this.contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                MediaStore.Audio.AudioColumns.DATE_TAKEN,
                MediaStore.Audio.AudioColumns.MIME_TYPE,
                MediaStore.Audio.AudioColumns.SIZE,
        };
        List<String> whereConds = new ArrayList<>();
        // Only recordings are selected, and once progress is saved only ids above it; with the
        // ascending order, a run resumes where the last persisted batch ended.
        whereConds.add(MediaStore.Audio.AudioColumns.IS_RECORDING + " != 0");
        if (this.lastSavedId != null) {
            whereConds.add(MediaStore.Audio.AudioColumns._ID + " > " + this.lastSavedId);
        }
        String where = String.join(" AND ", whereConds);
        this.cursor = resolver.query(this.contentUri, projection, where, null, MediaStore.Images.Media._ID + " ASC");
        if (this.cursor == null) {
            Logger.error("voice_memo", "could not initialize cursor");
            return;
        }
        // Positions the cursor on the first row so loadMemos can read it without moving first; on
        // an empty result, loadMemos then closes the cursor and returns null.
        this.cursor.moveToFirst();
    }
}
