package com.apple.movetoios;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;
import android.provider.Telephony;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the phone's data providers (contacts, SMS, call log, calendar, media) as content
 * providers backed by an in-memory SQLite database, one table per uri path, so the app's readers
 * run their own queries (projection, selection, order, limit) against rows a test puts in.
 * Files (vCards, photos) are served from the app's cache directory.
 */
public final class TransferData {

    private static SQLiteDatabase database;
    private static final Map<String, File> files = new HashMap<>();

    private TransferData() {
    }

    /** Registers the providers with empty tables. */
    public static void install() {
        database = SQLiteDatabase.create(null);
        files.clear();
        for (String authority : new String[] {ContactsContract.AUTHORITY, "sms", "mms", CallLog.AUTHORITY,
                CalendarContract.AUTHORITY, MediaStore.AUTHORITY, DOCUMENTS}) {
            Robolectric.setupContentProvider(Rows.class, authority);
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A contact with its vCard; returns the contact id. */
    public static long addContact(String name) {
        long id = insert(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.LOOKUP_KEY, "key-" + name,
                ContactsContract.Contacts.DISPLAY_NAME, name);
        String vcard = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + name + "\r\nN:" + name + ";;;;\r\nTEL;TYPE=CELL:+33 6 12 34 56 "
                + String.format("%02d", id % 100) + "\r\nEND:VCARD\r\n";
        putFile(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, "key-" + name), vcard.getBytes());
        return id;
    }

    /** An SMS; type 1 is received, 2 sent. */
    public static long addSms(long threadId, String address, int type, String body) {
        return insert(Telephony.Sms.CONTENT_URI, "thread_id", threadId, "address", address, "type", type,
                "date", 1700000000000L + threadId, "read", 1, "body", body);
    }

    public static long addCall(String number, int type, long date) {
        return insert(CallLog.Calls.CONTENT_URI, "number", number, "type", type, "date", date, "duration", 42,
                "countryiso", "FR", "is_read", 1);
    }

    public static long addEvent(String title, long start) {
        return insert(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.TITLE, title,
                CalendarContract.Events.DTSTART, start, CalendarContract.Events.DTEND, start + 3600000L,
                CalendarContract.Events.EVENT_TIMEZONE, "UTC", CalendarContract.Events.ALL_DAY, 0);
    }

    /** A photo of the given size in the media store. */
    public static long addPhoto(String name, int size) {
        Uri table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        long id = insert(table, "mime_type", "image/jpeg", "_size", size, "bucket_display_name", "Camera",
                "_display_name", name, "relative_path", "DCIM/Camera/");
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++)
            data[i] = (byte) i;
        putFile(Uri.withAppendedPath(table, String.valueOf(id)), data);
        return id;
    }

    /** The storage documents provider's authority, where folders are picked from. */
    public static final String DOCUMENTS = "com.android.externalstorage.documents";

    /** A folder under primary storage holding one file; returns the folder's tree uri. */
    public static Uri addFolderWithFile(String folder, String file, byte[] content) {
        Uri tree = DocumentsContract.buildTreeDocumentUri(DOCUMENTS, "primary:" + folder);
        String folderId = "primary:" + folder;
        String fileId = folderId + "/" + file;
        insert(DocumentsContract.buildDocumentUriUsingTree(tree, folderId), Document.COLUMN_DOCUMENT_ID, folderId,
                Document.COLUMN_DISPLAY_NAME, folder, Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR,
                Document.COLUMN_SIZE, 0);
        String[] row = {Document.COLUMN_DOCUMENT_ID, fileId, Document.COLUMN_DISPLAY_NAME, file,
                Document.COLUMN_MIME_TYPE, "text/plain"};
        insert(DocumentsContract.buildChildDocumentsUriUsingTree(tree, folderId), row[0], row[1], row[2], row[3],
                row[4], row[5], Document.COLUMN_SIZE, content.length);
        insert(DocumentsContract.buildDocumentUriUsingTree(tree, fileId), row[0], row[1], row[2], row[3], row[4],
                row[5], Document.COLUMN_SIZE, content.length);
        putFile(DocumentsContract.buildDocumentUriUsingTree(tree, fileId), content);
        return tree;
    }

    /** Inserts a row through the content resolver, as the system would hold it. */
    public static long insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            String column = (String) columnsAndValues[i];
            if (value instanceof Number)
                values.put(column, ((Number) value).longValue());
            else
                values.put(column, (String) value);
        }
        Uri row = context().getContentResolver().insert(uri, values);
        return Long.parseLong(row.getLastPathSegment());
    }

    public static void putFile(Uri uri, byte[] data) {
        try {
            File file = File.createTempFile("data", ".bin", context().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            files.put(uri.getAuthority() + uri.getPath(), file);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String table(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        String name = (uri.getAuthority() + path).replaceAll("[^A-Za-z0-9]", "_");
        return "t_" + name;
    }

    private static boolean exists(String table) {
        try (Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                new String[] {table})) {
            return c.getCount() > 0;
        }
    }

    private static void addColumns(String table, Iterable<String> columns) {
        if (!exists(table))
            database.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        java.util.Set<String> known = new java.util.HashSet<>();
        try (Cursor c = database.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext())
                known.add(c.getString(c.getColumnIndex("name")));
        }
        for (String column : columns) {
            if (known.add(column))
                database.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column + "\"");
        }
    }

    /** The providers; each authority gets its own instance over the shared database. */
    public static class Rows extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String table = table(uri);
            if (!exists(table))
                return new MatrixCursor(projection == null ? new String[] {"_id"} : projection);
            if (projection != null)
                addColumns(table, java.util.Arrays.asList(projection));
            return database.query(table, projection, selection, args, null, null, order,
                    uri.getQueryParameter("limit"));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String table = table(uri);
            addColumns(table, values.keySet());
            long id = database.insert(table, null, values);
            return Uri.withAppendedPath(uri, String.valueOf(id));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = files.get(uri.getAuthority() + uri.getPath());
            if (file == null)
                throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
