/*
 * Reads device contacts as vCards in size-limited batches for a migration that can resume.
 * initialize opens a cursor over contacts in ascending _ID order, skipping those at or below the
 * ID saved in MigrationStatePrefs, and setMaxBytes sets the batch budget. openVCardStream then
 * reads vCards by cursor position and chains them into one VCardStream, moving a position that the
 * caller holds. Each call first saves the _ID of the last contact taken by the previous call, so a
 * later initialize resumes after it. close releases the cursor.
 */
package app.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import app.migration2.MigrationStatePrefs;

import app.stream.VCardStream;

import app.logging.Logger;

public class ContactVCardReader {
    /**
     * Opened by initialize; readContactAt reads both _ID and LOOKUP_KEY from it, so any cursor
     * placed here needs both columns.
     */
    private Cursor cursor;
    private MigrationStatePrefs store;
    /**
     * Byte budget per batch; at zero or below, the loop in openVCardStream stops after one pass.
     */
    private long maxBytes;

    /**
     * Holds the _ID of the last contact added to a batch, because VCardEntry's name is filled with
     * the _ID.
     */
    private String lastLookupKey;

    /**
     * Queries every contact with only LOOKUP_KEY projected and the default order; the caller owns
     * and must close the returned cursor.
     */
    public static Cursor queryContactLookups(Context context) {
        String[] projection = {ContactsContract.Contacts.LOOKUP_KEY};
        ContentResolver cr = context.getContentResolver();
        return cr.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);
    }

    /**
     * Returns null only at end or on a closed cursor. The cursor stays open at the end, since a
     * batch that failed to upload is read again from its start; close() releases it.
     */
    private VCardEntry readContactAt(Context context, int cursorIndex) {
        if (cursor == null || cursor.isClosed())
            return null;
        cursor.moveToPosition(cursorIndex);
        // moveToPosition past either end leaves the cursor before first or after last, so an index
        // out of range counts as end of data.
        if (cursor.isBeforeFirst() || cursor.isAfterLast()) {
            Logger.info("contact", "cursor is EOF.");
            return null;
        }

        int columnIndexId = cursor.getColumnIndex(ContactsContract.Contacts._ID);
        int columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);

        String id = cursor.getString(columnIndexId);
        String key = cursor.getString(columnIndex);
        if (id == null || key == null) {
            Logger.error("contact", "detected an invalid record.");
            // A non-null entry with null fields makes openVCardStream skip this row instead of
            // stopping.
            return new VCardEntry(null, null);
        }
        // The vCard is fetched by lookup key, while the _ID travels with the entry as its name.
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, key);

        try {
            ContentResolver resolver = context.getContentResolver();
            AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r");
            return new VCardEntry(id, descriptor.createInputStream());
        } catch (Exception e) {
            Logger.error("contact", "could not open an asset file descriptor. error=" + e.toString());
            // An empty stream reports zero available bytes, so the caller skips this contact.
            return new VCardEntry(id, new ByteArrayInputStream(new byte[0]));
        }
    }

    // pos[0] is the cursor position to start from and receives the position to resume at.
    // Synchronized: the uploader reopens a failed batch while the reader thread reads the next.
    public synchronized InputStream openVCardStream(Context context, int[] pos, int[] countPtr) {
        // Persists the previous call's last _ID before reading on; initialize later selects only
        // higher IDs.
        if (lastLookupKey != null) {
            store.setValue(MigrationStatePrefs.DataType.Contact, lastLookupKey);
        }

        Vector<InputStream> vecInputStream = new Vector<InputStream>();
        int totalSize = 0;
        int cursorPos = pos[0];
        VCardEntry entry;
        do {
            entry = readContactAt(context, cursorPos);
            // End of data; the position is still advanced before leaving the loop.
            if (entry == null) {
                ++cursorPos;
                break;
            }
            String name = entry.getName();
            InputStream inputStream = entry.getStream();
            if (name == null || inputStream == null) {
                ++cursorPos;
                continue;
            }

            // available() serves as the vCard's size without reading the stream.
            int available = 0;
            try {
                available = inputStream.available();
            } catch (IOException e) {
                Logger.error("contact", "could not read a vcard input stream. error=" + e.toString());
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    Logger.error("contact", "could not close a vcard input stream. error=" + e2.toString());
                }
                ++cursorPos;
                continue;
            }
            if (available == 0) {
                Logger.warn("contact", "found vcard that is zero byte.");
                ++cursorPos;
                continue;
            }
            int newTotalSize = totalSize + available;
            // The first stream is always accepted even if it alone exceeds maxBytes. Example: with
            // maxBytes 1000 and sizes 600 then 500, the total of 1100 is over the limit, so the
            // second stream is closed and cursorPos stays on it for the next call.
            if (newTotalSize > maxBytes && vecInputStream.size() > 0) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    Logger.error("contact", "could not close a vcard input stream. error=" + e2.toString());
                }
                break;
            }
            vecInputStream.add(inputStream);
            ++cursorPos;
            lastLookupKey = name;
            totalSize = newTotalSize;
        } while (maxBytes > 0 && vecInputStream.size() <= 50);
        Logger.info("contact", "contacts=" + vecInputStream.size() + ", size=" + totalSize);
        // Written even when nothing was collected, so the caller still moves past skipped rows.
        pos[0] = cursorPos;
        // Null means no vCard was collected; countPtr is then left unchanged.
        if (vecInputStream.size() == 0) return null;

        Enumeration<InputStream> e = vecInputStream.elements();
        VCardStream sequence = new VCardStream(e);
        sequence.setTotalSize(totalSize);
        if (countPtr != null) {
            countPtr[0] = vecInputStream.size();
        }
        return sequence;
    }

    /**
     * With an open cursor, counts only the contacts after the saved _ID; otherwise it counts all
     * contacts and closes its own cursor.
     */
    public long countContacts(Context context) {
        if (cursor != null) {
            return cursor.getCount();
        }

        ContentResolver resolver = context.getContentResolver();
        String[] projection = {ContactsContract.Contacts._ID};
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);
        if (cursor == null) {
            Logger.error("contact", "could not initialize a database cursor.");
            return 0;
        }
        long count = cursor.getCount();
        cursor.close();
        return count;
    }

    public void initialize(Context context, String defaultOutput) {
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            Logger.error("contact", "could not initialize content resolver.");
            // Leaves store and cursor unset.
            return;
        }
        store = new MigrationStatePrefs(context, defaultOutput);
        String savedContactId = store.getValue(MigrationStatePrefs.DataType.Contact);
        Logger.info("contact", "saved_contact_id=" + savedContactId);

        String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY};
        String selection = null;
        if (savedContactId != null) {
            // Resumes after the saved contact; this depends on the ascending _ID order set below.
            selection = ContactsContract.Contacts._ID + " > " + savedContactId;
        }
        String direction = " ASC";
        String order = ContactsContract.Contacts._ID + direction;
        cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, null, order);
    }

    public void setMaxBytes(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    public void close() {
        if (cursor != null)
            cursor.close();
    }
}
