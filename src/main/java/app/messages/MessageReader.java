/*
 * Reads the device's SMS and MMS messages through content-provider queries and hands them out as
 * batches of data streams, resuming after saved per-type checkpoint ids. initialize must run
 * first. It sets up the resolver wrapper, loads the checkpoints and the counts of rows after them,
 * and indexes conversation thread ids. It then collects canonical addresses and per-thread
 * phone-number groups, normalizes them, and opens the SMS, MMS and MMS-part cursors. nextMessage
 * walks one position across all SMS rows and then all MMS rows. readBatch stores a batch's last
 * ids as checkpoints only when the next batch is requested. The histogram, ratio and estimate
 * methods read the same counts and thread groups.
 */
package app.messages;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import app.analytics.Histogram;
import app.core.MutableInt;
import app.migration2.MigrationStatePrefs;
import app.migration2.MigrationStatePrefs.DataType;
import content.ContentResolverWrapper;
import app.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageReader {
    /**
     * When true, readMmsMessage records each non-text attachment size here; flushSizeSamples later
     * folds the list into sampleCount and sampleTotal and empties it.
     */
    private final boolean collectSizes;
    private final List<Integer> sizes;
    /**
     * Rows after each checkpoint, counted in openCheckpoint; together they bound position, with
     * SMS taking positions 0 to smsCount-1 and MMS the rest.
     */
    protected int smsCount;
    protected int mmsCount;
    protected Cursor smsCursor;
    protected Cursor mmsCursor;
    /**
     * Parts are ordered by mid and seq and consumed in step with mmsCursor, so this cursor's
     * position carries over from one MMS message to the next.
     */
    protected Cursor mmsPartCursor;
    /**
     * A message and stream that did not fit the previous batch's byte budget; readBatch returns
     * them first on its next call.
     */
    private InputStream pendingStream;
    private SmsMessage pendingMessage;
    private ContentResolverWrapper query;
    private MigrationStatePrefs checkpoint;
    /**
     * Byte budget per batch in readBatch; zero or less makes each call return at most one stream.
     */
    private long maxBytes;
    /**
     * Count of rows consumed so far across both cursors, including rows that failed to read.
     */
    private int position;
    private int sampleCount;
    private long sampleTotal;
    private Map<String, PhoneNumberGroups> threads; // thread_id: [addresses specific to thread]
    /**
     * Last SMS and MMS ids placed in the batch just returned; readBatch saves them as checkpoints
     * at the start of its next call.
     */
    private String pendingSmsId;
    private String pendingMmsId;
    /**
     * Normalized line number of this device, or null when unavailable; it replaces
     * "insert-address-token" addresses and fills empty address fields of messages.
     */
    private String ownPhoneNumber;
    private PhoneNumberNormalizer addressNormalizer;
    /**
     * Normalized addresses from the canonical-addresses table; readMmsAddresses drops addresses
     * that are neither from nor to unless they appear here, and filters nothing while the set is
     * empty.
     */
    private Set<String> canonicalAddresses;
    /**
     * Messages skipped by readBatch because they had no recipient or sender; histogramThreadSizes
     * reports it.
     */
    private int droppedCount;
    /**
     * Filled by indexThreadMessages and read only by the resolve methods, which use it just to log
     * mismatches.
     */
    private Map<String, String> smsThreadIds; // message_id: thread_id
    private Map<String, String> mmsThreadIds; // message_id: thread_id

    /**
     * Only creates empty collections; nothing is queried until initialize runs.
     */
    public MessageReader(boolean collectSizes) {
        this.collectSizes = collectSizes;
        sizes = new ArrayList<Integer>();
        threads = new HashMap<String, PhoneNumberGroups>();
        smsThreadIds = new HashMap<String, String>();
        mmsThreadIds = new HashMap<String, String>();
        canonicalAddresses = new HashSet<String>();
    }

    /**
     * Counts MMS rows whose _id is above the checkpoint, or all rows for a null checkpoint;
     * returns 0 when there is no resolver or cursor. It uses the context's resolver directly, so
     * it also works before initQuery, as totalCount relies on.
     */
    private int countMms(Context context, String checkPoint) {
        ContentResolver cr = context.getContentResolver();
        if (cr == null) return 0;
        String[] projection = new String[]{"_id"};

        String selection = null;
        String[] selectionArgs = null;

        if (checkPoint != null) {
            // The checkpoint is placed into the selection text as is, so it must be a plain id
            // value as stored by readBatch.
            selection = "_id > " + checkPoint;
        }

        Uri uri = Telephony.Mms.CONTENT_URI;
        Cursor c = cr.query(uri, projection, selection, selectionArgs, null);
        if (c == null) {
            Logger.error("m2ios", "MessageContentResolver did not have a cursor.");
            return 0;
        }
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Same as countMms for the SMS table; the result becomes smsCount, which must match the rows
     * querySmsCursor returns, since both use the same selection.
     */
    private int countSms(Context context, String checkPoint) {
        ContentResolver cr = context.getContentResolver();
        if (cr == null) return 0;
        String[] projection = new String[]{"_id"};

        String selection = null;
        String[] selectionArgs = null;

        if (checkPoint != null) {
            selection = "_id > " + checkPoint;
        }

        Uri uri = Telephony.Sms.CONTENT_URI;
        Cursor c = cr.query(uri, projection, selection, selectionArgs, null);
        if (c == null) {
            Logger.error("m2ios", "MessageContentResolver did not have a cursor.");
            return 0;
        }
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Returns the group for a thread id, creating and registering an empty one on first use so
     * every later lookup gets the same object.
     */
    private PhoneNumberGroups getThread(String threadId) {
        if (threads.containsKey(threadId)) {
            return threads.get(threadId);
        } else {
            PhoneNumberGroups addresses = new PhoneNumberGroups();
            threads.put(threadId, addresses);
            return addresses;
        }
    }

    /**
     * Lists every conversation thread id and indexes that thread's messages; exceptions are not
     * caught here but in initialize, which then leaves both id maps partly or fully empty.
     */
    private void indexConversations() {
        final Uri URI = Telephony.MmsSms.CONTENT_CONVERSATIONS_URI;
        final String[] PROJECTION = new String[]{"thread_id"};

        Cursor cursor = query.query(URI, PROJECTION, null, null, null);
        if (cursor == null) return;

        // moveToFirst on an empty cursor leaves it before-first or after-last, so this check ends
        // the method without reading a row.
        cursor.moveToFirst();
        if (cursor.isBeforeFirst() || cursor.isAfterLast()) {
            cursor.close();
            return;
        }

        int iThreadId = cursor.getColumnIndex("thread_id");

        do {
            String threadId = cursor.getString(iThreadId);
            if (threadId != null) indexThreadMessages(threadId);
        } while (cursor.moveToNext());

        cursor.close();
    }

    // not all platforms have this..
    private void indexThreadMessages(String threadId) {
        // Rows of one conversation carry ct_t; the two multipart content types mark MMS rows, and
        // any other value, including null, sends the id to the SMS map.
        final String[] PROJECTION = new String[]{"_id", "ct_t"};
        Uri uri = Uri.withAppendedPath(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, threadId);
        Cursor cursor = query.query(uri, PROJECTION, null, null, null);
        if (cursor == null) return;

        cursor.moveToFirst();
        if (cursor.isBeforeFirst() || cursor.isAfterLast()) {
            cursor.close();
            return;
        }

        int _id = cursor.getColumnIndex("_id");
        int ct_t = cursor.getColumnIndex("ct_t");

        do {
            String messageId = cursor.getString(_id);
            String contentType = cursor.getString(ct_t);
            if (contentType != null && (contentType.equals("application/vnd.wap.multipart.related") || contentType.equals("application/vnd.wap.multipart.mixed"))) {
                this.mmsThreadIds.put(messageId, threadId);
            } else {
                this.smsThreadIds.put(messageId, threadId);
            }
        } while (cursor.moveToNext());

        cursor.close();
    }

    /**
     * Normalizes every thread's numbers with addressNormalizer, so it must run after
     * loadOwnPhoneNumber has created it and after all addresses have been added.
     */
    public void finalizeThreads() {
        for (PhoneNumberGroups item : threads.values()) {
            item.normalizeAll(addressNormalizer);
        }
    }

    /**
     * Selects parts whose mid is above the MMS checkpoint, matching the rows queryMmsCursor
     * returns, and orders them by mid and then seq so readAttachments can read one message's parts
     * as a run.
     */
    private Cursor queryMmsPartCursor() {
        final String[] PROJECTION = new String[]{"_id", "mid", "ct", "text"};
        String checkPoint = this.checkpoint.getValue(DataType.MMS);
        Uri uri;
        // From API level Q the platform constant is used; older levels build the same part table
        // path by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = Telephony.Mms.Part.CONTENT_URI;
        } else {
            uri = Uri.parse("content://mms/part");
        }

        String selection;
        if (checkPoint == null) {
            selection = null;
        } else {
            selection = "mid > " + checkPoint;
        }

        String[] selectionArgs = null;
        String order = "mid ASC, seq ASC";
        Cursor result = query.query(uri, PROJECTION, selection, selectionArgs, order);
        return result;
    }

    /**
     * Returns the next readable message or null when both cursors are exhausted. For example, with
     * smsCount 3 and mmsCount 2, positions 0 to 2 come from the SMS cursor and 3 to 4 from the MMS
     * cursor.
     */
    public SmsMessage nextMessage() {
        int smsPosition = this.position;
        SmsMessage result = null;

        // readSmsMessage always returns a message unless it throws, so the loop retries only after
        // a failure: the bad row is logged, counted in position and skipped.
        if (smsPosition < smsCount && smsCursor != null && !smsCursor.isClosed() && !smsCursor.isBeforeFirst() && !smsCursor.isAfterLast()) {
            while (result == null) {
                try {
                    result = readSmsMessage(smsCursor);
                } catch (Exception e) {
                    Logger.error("m2ios", "Failed to get SMS message: " + e);
                }
                position++;
                if (!smsCursor.moveToNext()) {
                    break;
                }
            }
        }

        // Reached when SMS is exhausted or every remaining SMS row failed; the same retry rule
        // applies to MMS rows.
        if (result == null && this.position < this.smsCount + mmsCount && mmsCursor != null && !mmsCursor.isClosed() && !mmsCursor.isBeforeFirst() && !mmsCursor.isAfterLast()) {
            while (result == null) {
                try {
                    result = readMmsMessage(mmsCursor, mmsPartCursor);
                } catch (Exception e) {
                    Logger.error("m2ios", "Failed to get MMS message: " + e);
                }
                position++;
                if (!mmsCursor.moveToNext()) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Feeds one count per thread, SMS and MMS merged, into destination; returns false if any query
     * or read throws, and the finally block closes the cursors either way.
     */
    public boolean histogramMessagesPerThread(Histogram destination) {
        ThreadCountCursor cursor = null;

        try {
            cursor = new ThreadCountCursor();
            MutableInt count = new MutableInt();
            while (cursor.nextCount(count)) {
                destination.add(count.get());
            }
        } catch (Exception e) {
            Logger.error("m2ios", "Failed to populate histogram for message count per thread. " + e);
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
        return true;
    }

    /**
     * Adds each thread's group count; returns false when no threads were collected. droppedCount
     * only reflects messages readBatch has already skipped, so the result depends on how far
     * reading has gone.
     */
    public boolean histogramThreadSizes(Histogram destination) {
        if (this.threads.size() == 0) return false;
        for (PhoneNumberGroups item : this.threads.values()) {
            destination.add(item.getGroupCount());
        }
        // dropped messages (no valid addresses)
        destination.setCount(0, droppedCount);
        return true;
    }

    // prepares the checkpoints, thread addresses and message cursors.
    public void initialize(Context context, String connectionString) {
        // Order matters: the wrapper must exist before any query, the normalizer from
        // loadOwnPhoneNumber before canonical and MMS address filtering, canonical addresses
        // before loadMmsAddresses, and all thread groups before finalizeThreads and the cursors.
        initQuery(context);
        openCheckpoint(context, connectionString);
        loadOwnPhoneNumber(context);

        // Conversation indexing only feeds mismatch logging, so a failure here is logged and
        // initialization continues.
        try {
            indexConversations();
        } catch (Exception e) {
            Logger.error("message", "does not support message conversation api on the system. error=" + e);
        }
        loadCanonicalAddresses();
        loadSmsAddresses();
        loadMmsAddresses();
        finalizeThreads();
        openCursors();
    }

    /**
     * Reads the whole table without any checkpoint filter and stores each address normalized, so
     * it needs addressNormalizer from loadOwnPhoneNumber.
     */
    public void loadCanonicalAddresses() {
        final String[] PROJECTION = new String[]{"_id", "address"};
        Uri uri = Uri.parse("content://mms-sms/canonical-addresses");
        Cursor cursor = query.query(uri, PROJECTION, null, null, null);

        if (cursor == null) {
            Logger.error("message", "could not initialize sms database cursor.");
            return;
        } else if (cursor.isClosed()) {
            Logger.warn("message", "database connection was already closed.");
            return;
        } else if (!cursor.moveToFirst()) {
            Logger.warn("message", "Failed to prepare canonical addresses: cursor was empty");
            cursor.close();
            return;
        }

        int _id = cursor.getColumnIndex("_id");
        int _address = cursor.getColumnIndex("address");

        do {
            // Each row has its own try so one bad row is logged without stopping the scan.
            try {
                String id = cursor.getString(_id);
                String address = cursor.getString(_address);
                // continue inside do-while jumps to the moveToNext condition, so skipped rows
                // still advance the cursor.
                if (id == null || address == null) continue;
                if (id.isEmpty() || address.isEmpty()) continue;

                String key = addressNormalizer.normalize(address);
                canonicalAddresses.add(key);
            } catch (Exception e) {
                Logger.warn("message", String.format("Failed to prepare canonical addresses: " + e));
            }
        } while (cursor.moveToNext());

        cursor.close();
    }

    // reads addresses of MMS messages.
    // also associates mms part messages with aliases.
    public void loadMmsAddresses() {
        // Reads every MMS row, not only those after the checkpoint, so thread groups also know the
        // addresses of messages migrated earlier.
        Uri uri = Telephony.Mms.CONTENT_URI;
        String[] PROJECTION = new String[]{"_id", "thread_id"};
        Cursor cursor = query.query(uri, PROJECTION, null, null, null);
        if (cursor == null) {
            Logger.error("message", "could not initialize mms database cursor.");
            return;
        } else if (cursor.isClosed()) {
            Logger.warn("message", "database connection was already closed.");
            return;
        } else if (!cursor.moveToFirst()) {
            Logger.warn("m2ios", "Failed to prepare MMS addresses: cursor was empty");
            cursor.close();
            return;
        }

        int _id = cursor.getColumnIndex("_id");
        int thread_id = cursor.getColumnIndex("thread_id");

        do {
            try {
                String id = cursor.getString(_id);
                String threadId = cursor.getString(thread_id);
                // Returns the thread id unchanged and only logs when the conversation index
                // disagrees.
                threadId = resolveMmsThreadId(threadId, id);

                // Every kept address joins the thread group; a from-type address is also
                // registered under this message id, which is the key readMmsMessage later passes
                // to getAddresses.
                List<AddressEntry> addresses = readMmsAddresses(id);
                PhoneNumberGroups threadAddresses = this.getThread(threadId);

                for (AddressEntry entry : addresses) {
                    threadAddresses.addNumber(entry.address);
                    if (entry.isFrom) {
                        threadAddresses.addAlias(id, entry.address);
                    }
                }
            } catch (Exception e) {
                Logger.warn("m2ios", String.format("Failed to prepare MMS message: " + e));
            }
        } while (cursor.moveToNext());

        cursor.close();
    }

    /**
     * Creates the normalizer before anything else here, since later loaders depend on it even when
     * the line number cannot be read.
     */
    public void loadOwnPhoneNumber(Context context) {
        addressNormalizer = new PhoneNumberNormalizer(context);

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            Logger.warn("message", "The system does not support TelephonyManager service.");
        } else {
            try {
                // getLine1Number can return null or throw without the needed permission; in both
                // cases ownPhoneNumber stays null.
                String phone = tm.getLine1Number();
                if (phone != null) ownPhoneNumber = addressNormalizer.normalize(phone);
            } catch (Exception e) {
                Logger.warn("message", "The system does not support TelephonyManager service.");
            }
        }

    }

    /**
     * Like loadMmsAddresses this scans all rows regardless of checkpoint; each usable address is
     * added raw and normalized later by finalizeThreads.
     */
    public void loadSmsAddresses() {
        Uri uri = Telephony.Sms.CONTENT_URI;
        String[] PROJECTION = new String[]{"thread_id", "address", "_id"};
        // Rows with negative thread or message ids are left out of address collection.
        String selection = "thread_id >= 0 AND _id >= 0";
        Cursor cursor = query.query(uri, PROJECTION, selection, null, null);

        if (cursor == null) {
            Logger.error("message", "could not initialize sms database cursor.");
            return;
        } else if (cursor.isClosed()) {
            Logger.warn("message", "database connection was already closed.");
            return;
        } else if (!cursor.moveToFirst()) {
            Logger.warn("m2ios", "Failed to prepare SMS addresses: cursor was empty");
            cursor.close();
            return;
        }

        int _threadId = cursor.getColumnIndex("thread_id");
        int _address = cursor.getColumnIndex("address");
        int _id = cursor.getColumnIndex("_id");

        do {
            try {
                String threadId = cursor.getString(_threadId);
                String address = cursor.getString(_address);
                String messageId = cursor.getString(_id);

                threadId = resolveSmsThreadId(threadId, messageId);

                // for some reason... address might come back as undefined tokens..
                if (address != null && address.equals("insert-address-token")) {
                    // If ownPhoneNumber is null the address becomes null and the check below skips
                    // the row.
                    address = ownPhoneNumber;
                }

                if (threadId == null || address == null) continue;
                if (threadId.length() == 0 || address.length() == 0) continue;
                // add a known destination to this thread.
                PhoneNumberGroups threadAddresses = this.getThread(threadId);
                threadAddresses.addNumber(address);
            } catch (Exception e) {
                Logger.warn("m2ios", String.format("Failed to prepare SMS message: " + e));
            }
        } while (cursor.moveToNext());

        cursor.close();
    }

    /**
     * Returns the usable addresses of one MMS message from its addr sub-table; it expects the
     * query to return a cursor, and an empty one yields an empty list.
     */
    private List<AddressEntry> readMmsAddresses(String messageId) {
        List<AddressEntry> addresses = new ArrayList<AddressEntry>();
        Uri uri = Uri.parse(String.format("content://mms/%s/addr", messageId));
        String[] PROJECTION = new String[]{"address", "type"};

        Cursor cursor = query.query(uri, PROJECTION, null, null, null);
        if (!cursor.moveToFirst()) {
            Logger.warn("m2ios", "Failed to get addresses for MMS thread");
            cursor.close();
            return addresses;
        }

        int _address = cursor.getColumnIndex("address");
        int _type = cursor.getColumnIndex("type");
        do {
            String address = cursor.getString(_address);
            String type = cursor.getString(_type);
            // The token stands for this device's number; with no known own number the entry
            // becomes null and is skipped.
            if (address != null && address.equals("insert-address-token"))
                address = ownPhoneNumber;
            if (address == null || address.length() == 0) continue;

            AddressEntry entry = new AddressEntry(address, type);

            // drop addresses that are neither sender nor recipient and are missing from the canonical address table
            if (!entry.isFromOrTo() && !this.canonicalAddresses.isEmpty() && !this.canonicalAddresses.contains(addressNormalizer.normalize(address))) {
                Logger.info("message", "will exclude an address because it is not included in the canonical address table. message_id=" + messageId + ", type=" + type + ", address=redacted");
                continue;
            }
            addresses.add(entry);
        } while (cursor.moveToNext());
        cursor.close();
        return addresses;
    }

    /**
     * Loads the stored last ids for SMS and MMS under connectionString and counts the rows after
     * each, which fixes the position range used by nextMessage and seek.
     */
    public void openCheckpoint(Context context, String connectionString) {
        this.checkpoint = new MigrationStatePrefs(context, connectionString);
        String smsCheckPoint = this.checkpoint.getValue(DataType.SMS);
        String mmsCheckPoint = this.checkpoint.getValue(DataType.MMS);

        smsCount = this.countSms(context, smsCheckPoint);
        mmsCount = this.countMms(context, mmsCheckPoint);
    }

    /**
     * Each cursor is moved to its first row; an empty one stays off any row, which nextMessage's
     * isBeforeFirst and isAfterLast checks treat as exhausted.
     */
    public void openCursors() {
        smsCursor = querySmsCursor();
        if (smsCursor != null && !smsCursor.isClosed()) smsCursor.moveToFirst();
        mmsCursor = queryMmsCursor();
        if (mmsCursor != null && !mmsCursor.isClosed()) mmsCursor.moveToFirst();
        // order by mid.
        mmsPartCursor = queryMmsPartCursor();
        if (mmsPartCursor != null && !mmsPartCursor.isClosed())
            mmsPartCursor.moveToFirst();
    }

    /**
     * Uses the same checkpoint selection as countSms so the row count matches smsCount; ascending
     * _id makes the last id in each batch the highest read so far, which is what the checkpoint
     * stores.
     */
    private Cursor querySmsCursor() {
        String[] PROJECTION = new String[]{"thread_id", "_id", "address", "type", "date", "read", "subject", "body"};
        String checkPoint = this.checkpoint.getValue(MigrationStatePrefs.DataType.SMS);
        Uri uri = Telephony.Sms.CONTENT_URI;
        String selection;
        if (checkPoint == null) {
            selection = null;
        } else {
            selection = "_id > " + checkPoint;
        }

        String[] selectionArgs = null;
        String order = "_id ASC";
        return query.query(uri, PROJECTION, selection, selectionArgs, order);
    }

    private Cursor queryMmsCursor() {
        // msg_box supplies the type that readMmsMessage compares with 2 to set isOutbox; the order
        // and checkpoint rule match querySmsCursor.
        final String[] PROJECTION = new String[]{"thread_id", "_id", "date", "read", "sub", "msg_box"};
        String checkPoint = this.checkpoint.getValue(DataType.MMS);
        Uri uri = Telephony.Mms.CONTENT_URI;
        String selection;
        if (checkPoint == null) {
            selection = null;
        } else {
            selection = "_id > " + checkPoint;
        }
        String order = "_id ASC";
        String[] selectionArgs = null;
        Cursor result = query.query(uri, PROJECTION, selection, selectionArgs, order);
        return result;
    }

    /**
     * Must run before any method that queries through the wrapper; totalCount also treats a null
     * wrapper as not initialized.
     */
    public void initQuery(Context context) {
        query = new ContentResolverWrapper(context.getContentResolver());
    }

    public void setMaxBytes(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    /**
     * Column indexes are looked up on each call; a missing column gives -1 and the getter then
     * throws, which nextMessage logs as a failed row.
     */
    public SmsMessage readSmsMessage(Cursor cursor) {
        int _threadId = cursor.getColumnIndex("thread_id");
        int _messageId = cursor.getColumnIndex("_id");
        int _address = cursor.getColumnIndex("address");
        int _type = cursor.getColumnIndex("type");
        int _time = cursor.getColumnIndex("date");
        int _isRead = cursor.getColumnIndex("read");
        int _subject = cursor.getColumnIndex("subject");
        int _body = cursor.getColumnIndex("body");

        String aliasThreadId = cursor.getString(_threadId);
        String aliasMessageId = cursor.getString(_messageId);
        String subject = cursor.getString(_subject);
        String body = cursor.getString(_body);
        long date = cursor.getLong(_time);

        int type = cursor.getInt(_type);
        boolean isRead = cursor.getInt(_isRead) == 1;
        // Type 2 marks the message as outgoing, which resolveAddresses uses to decide how the
        // thread's numbers are split.
        boolean isOutbox = type == 2;
        // get address.
        String address = cursor.getString(_address);
        String threadId = resolveSmsThreadId(aliasThreadId, aliasMessageId);
        // for some reason... address might come back as undefined tokens..
        if (address != null && address.equals("insert-address-token")) {
            address = ownPhoneNumber;
        }
        String primaryAddress = null;
        String[] otherAddresses = {};
        // Without a group for the thread, the primary stays null and the others empty unless the
        // own-number fallback below fills them.
        PhoneNumberGroups addresses = threads.get(threadId);

        if (addresses != null) {
            ParsedAddresses resolvedNumbers = addresses.resolveAddresses(address, isOutbox);
            primaryAddress = resolvedNumbers.getPrimaryNumber();
            otherAddresses = resolvedNumbers.getOtherNumbers();
        }

        // Only applies when an own number is known; for example, an empty primary becomes the own
        // number and an empty other list becomes a one-element array of it.
        if (this.ownPhoneNumber != null && this.ownPhoneNumber.length() > 0) {
            if (primaryAddress == null || primaryAddress.length() == 0)
                primaryAddress = this.ownPhoneNumber;
            if (otherAddresses == null || otherAddresses.length == 0)
                otherAddresses = new String[]{this.ownPhoneNumber};
        }
        return new SmsMessage(aliasMessageId, threadId, primaryAddress, otherAddresses, subject, body, date, isOutbox, isRead);
    }

    /**
     * Builds the message from the MMS row and attaches its parts; the body is left null because
     * MMS text arrives as parts.
     */
    public SmsMessage readMmsMessage(Cursor messageCursor, Cursor partCursor) {
        int _threadId = messageCursor.getColumnIndex("thread_id");
        int _messageId = messageCursor.getColumnIndex("_id");
        int _time = messageCursor.getColumnIndex("date");
        int _isRead = messageCursor.getColumnIndex("read");
        int _subject = messageCursor.getColumnIndex("sub");
        int _type = messageCursor.getColumnIndex("msg_box");

        String aliasThreadId = messageCursor.getString(_threadId);
        String aliasMessageId = messageCursor.getString(_messageId);
        String subject = messageCursor.getString(_subject);
        long date = messageCursor.getLong(_time);
        int type = messageCursor.getInt(_type);
        boolean isRead = messageCursor.getInt(_isRead) == 1;
        boolean isOutbox = type == 2;

        String threadId = resolveMmsThreadId(aliasThreadId, aliasMessageId);

        String primaryAddress = null;
        String[] otherAddresses = new String[]{};
        PhoneNumberGroups addresses = threads.get(threadId);
        if (addresses != null) {
            ParsedAddresses resolvedNumbers = addresses.getAddresses(aliasMessageId);
            primaryAddress = resolvedNumbers.getPrimaryNumber();
            otherAddresses = resolvedNumbers.getOtherNumbers();
        }

        if (this.ownPhoneNumber != null && this.ownPhoneNumber.length() > 0) {
            if (primaryAddress == null || primaryAddress.length() == 0)
                primaryAddress = this.ownPhoneNumber;
            if (otherAddresses == null || otherAddresses.length == 0)
                otherAddresses = new String[]{this.ownPhoneNumber};
        }

        SmsMessage message = new SmsMessage(aliasMessageId, threadId, primaryAddress, otherAddresses, subject, null, date, isOutbox, isRead);
        // readAttachments advances the shared part cursor, so messages must be read in ascending
        // id order or positioned first with seek.
        MessagePart[] parts = readAttachments(partCursor, aliasMessageId);

        if (parts.length > 0) {
            if (collectSizes) {
                for (MessagePart part : parts) {
                    if (part.isTextual()) continue;
                    int partSize = part.getAvailableBytes();
                    // Parts reporting -1 available bytes are left out of the size samples.
                    if (partSize == -1) continue;
                    sizes.add(partSize);
                }
            }
            message.setAttachments(parts);
        }
        return message;
    }

    /**
     * Both branches return the passed thread id; the conversation index is used only to log a
     * record whose thread id disagrees with it.
     */
    private String resolveSmsThreadId(String threadId, String messageId) {
        String aliasId = this.smsThreadIds.get(messageId);
        if (aliasId != null) {
            if (threadId == null || !threadId.equals(aliasId)) {
                Logger.info("message", "did find a malformed database record. thread_id=" + threadId + ", sms_id=" + messageId + ", thread_id_from_conversation=" + aliasId);
            }
            return threadId;
        }
        return threadId;
    }

    private String resolveMmsThreadId(String threadId, String messageId) {
        String aliasId = this.mmsThreadIds.get(messageId);
        if (aliasId != null) {
            if (threadId == null || !threadId.equals(aliasId)) {
                Logger.info("message", "did find a malformed database record. thread_id=" + threadId + ", mms_id=" + messageId + ", thread_id_from_conversation=" + aliasId);
            }
            return threadId;
        }
        return threadId;
    }

    /**
     * Orders two message ids; ids are numeric, so a shorter id sorts first.
     */
    private static int compareIds(String a, String b) {
        // For example, "9" against "10" gives -1 because the shorter id sorts first, while "12"
        // against "10" compares by characters and gives 1.
        return a.length() != b.length() ? Integer.compare(a.length(), b.length()) : a.compareTo(b);
    }

    /**
     * Consumes parts from the cursor's current row: it skips parts of lower message ids, collects
     * the run whose mid equals mmsId and stops on the first higher or null mid, leaving that row
     * for the next message. For example, with mids 4, 5, 5, 7 and mmsId "5", it skips 4, collects
     * two parts and stops at 7.
     */
    public MessagePart[] readAttachments(Cursor cursor, String mmsId) {
        // An exhausted or absent part cursor gives an empty array, so the caller attaches nothing.
        if (cursor == null || cursor.isAfterLast()) return new MessagePart[]{};

        ArrayList<MessagePart> parts = new ArrayList<MessagePart>();
        int _id = cursor.getColumnIndex("_id");
        int messageId = cursor.getColumnIndex("mid");
        int mimeType = cursor.getColumnIndex("ct");
        int text = cursor.getColumnIndex("text");

        while (true) {
            String cursorMessageId = cursor.getString(messageId);
            // Parts of a lower message id are left over from an earlier message and skipped.
            if (cursorMessageId != null && compareIds(cursorMessageId, mmsId) < 0) {
                if (!cursor.moveToNext()) {
                    break;
                }
                continue;
            }
            if (cursorMessageId == null || !cursorMessageId.equals(mmsId)) {
                break;
            }
            String id = cursor.getString(_id);
            String mime = cursor.getString(mimeType);
            String part = cursor.getString(text);
            // A row without an id is logged and dropped; a row with text becomes a UTF-8 byte
            // stream; otherwise the binary data is opened by part id, and a part that cannot be
            // opened is dropped.
            if (id == null) {
                Logger.error("message", "did receive an invalid id for mms attachment.");
            } else if (part != null) {
                InputStream stream = new ByteArrayInputStream(part.getBytes(StandardCharsets.UTF_8));
                parts.add(new MessagePart(id, mime, stream));
            } else {
                InputStream stream = openPartStream(id);
                if (stream != null) parts.add(new MessagePart(id, mime, stream));
            }
            if (!cursor.moveToNext()) {
                break;
            }
        }
        return parts.toArray(new MessagePart[0]);
    }

    /**
     * Returns null instead of throwing when the part cannot be opened, so one unreadable
     * attachment does not fail the whole message.
     */
    private InputStream openPartStream(String id) {
        Uri url = Uri.parse("content://mms/part/" + id);
        try {
            InputStream stream = query.openInputStream(url);
            return stream;
        } catch (NullPointerException | IOException e) {
            Logger.error("message", "could not access an attachment. error=" + e.toString());
            return null;
        }
    }

    /**
     * Integer average over flushed samples only; sizes still in the list are not counted until
     * flushSizeSamples runs.
     */
    public int averageSampleSize() {
        if (sampleCount == 0) return 0;
        return (int) (sampleTotal / sampleCount);
    }

    /**
     * Divides flushed attachment samples by the number of known threads; returns 0 when there are
     * no threads.
     */
    public double averageSamplesPerThread() {
        int groupCount = this.threads.size();
        if (groupCount == 0) return 0;
        return (double) sampleCount / groupCount;
    }

    /**
     * Closes only the three reading cursors; streams already handed out by readBatch are not
     * touched here.
     */
    public void close() {
        if (this.smsCursor != null) this.smsCursor.close();
        if (this.mmsCursor != null) this.mmsCursor.close();
        if (this.mmsPartCursor != null) this.mmsPartCursor.close();
    }

    /**
     * Moves collected sizes into the running totals and clears the list, so each size is counted
     * once; does nothing when size collection is off.
     */
    public void flushSizeSamples() {
        if (!collectSizes) return;

        for (int size : this.sizes) {
            sampleCount += 1;
            sampleTotal += size;
        }
        this.sizes.clear();
    }

    public double smsPerMmsRatio() {
        // For example, 30 SMS and 4 MMS give 7.5; no MMS gives 0 instead of dividing by zero.
        return 0 == this.mmsCount ? 0 : (double) this.smsCount / this.mmsCount;
    }

    /**
     * Before initQuery this counts all rows of both tables without any checkpoint; afterwards it
     * returns the counts stored by openCheckpoint.
     */
    public long totalCount(Context context) {
        // initQuery may not have been executed.
        if (query == null) {
            smsCount = countSms(context, null);
            mmsCount = countMms(context, null);
        }
        return smsCount + mmsCount;
    }

    public long estimateTotalBytes() {
        return estimateSmsBytes() + estimateMmsBytes();
    }

    public long estimateMmsBytes() {
        // Fixed allowance per MMS message; for example, 2 messages give 2 * 128 * 1025 = 262400
        // bytes.
        return mmsCount * 128L * 1025L;
    }

    public long estimateSmsBytes() {
        // Fixed allowance per SMS message of 512 bytes; for example, 10 messages give 5120 bytes.
        return smsCount * 16L * 32L;
    }

    public int getPosition() {
        return this.position;
    }

    /**
     * Returns the data streams of the next batch, ending it when the byte budget is reached, at
     * 100 streams, or when messages run out; an empty array means nothing is left.
     */
    public InputStream[] readBatch(Context context) {
        List<InputStream> streams = new ArrayList<InputStream>();
        // The ids of the previous batch are saved only now, when the caller asks for more, so the
        // checkpoint never moves past messages the caller has not yet taken.
        if (this.pendingSmsId != null) {
            this.checkpoint.setValue(DataType.SMS, this.pendingSmsId);
            this.pendingSmsId = null;
        }
        if (this.pendingMmsId != null) {
            this.checkpoint.setValue(DataType.MMS, this.pendingMmsId);
            this.pendingMmsId = null;
        }

        long batchBytes = 0;

        // The message left over from the last call goes first and its id becomes pending;
        // hasAttachments decides whether it counts as MMS or SMS.
        if (pendingStream != null) {
            if (pendingMessage.hasAttachments()) {
                pendingMmsId = pendingMessage.getId();
            } else {
                pendingSmsId = pendingMessage.getId();
            }
            try {
                batchBytes += pendingStream.available();
                streams.add(pendingStream);
                pendingMessage = null;
                pendingStream = null;
            } catch (IOException e) {
                Logger.error("m2ios", "could not read a message stream and will skip the message. error="+e.toString());
            }
            // migrate at least one even if the size is > maxBytes
            if (batchBytes >= maxBytes) return streams.toArray(new InputStream[0]);
        }

        while (true) {
            SmsMessage message = nextMessage();
            // Messages with no recipient or sender are counted in droppedCount and skipped without
            // opening a stream; the loop then asks for the next message.
            if (message != null && !message.hasRecipientOrSender()) {
                Logger.warn("m2ios", "Dropping message with invalid addresses.");
                droppedCount += 1;
                continue;
            }

            // A null from nextMessage means both cursors are exhausted, so any carried-over state
            // is cleared and the batch ends.
            if (message == null) {
                this.pendingMessage = null;
                this.pendingStream = null;
                break;
            }
            InputStream stream = message.openDataStream(context);
            // every message should be following a stream to write
            // an unreadable stream is skipped, but the batch limits are still checked
            readStream:
            if (stream != null) {
                // available() is taken as the stream's size; a stream that cannot report it is
                // skipped, but the stop checks below still run.
                int streamSize;
                try {
                    streamSize = stream.available();
                } catch (IOException e) {
                    Logger.error("m2ios", "could not read a message stream and will skip the message. error="+e.toString());
                    break readStream;
                }
                batchBytes += streamSize;
                // For example, with maxBytes 1000, 900 bytes already taken and a 300-byte stream,
                // 1200 exceeds the budget, so the message is kept for the next call; a first
                // message larger than the budget is still added because streams is empty.
                if (this.maxBytes > 0 && batchBytes > maxBytes && streams.size() > 0) {
                    this.pendingMessage = message;
                    this.pendingStream = stream;
                    break;
                } else {
                    // Only the id of the last added message of each kind is kept; the ascending id
                    // order of the cursors makes it cover every earlier one.
                    streams.add(stream);
                    boolean isMms = message.hasAttachments();

                    String messageId = message.getId();
                    if (isMms) {
                        this.pendingMmsId = messageId;
                    } else {
                        this.pendingSmsId = messageId;
                    }
                }
            }
            // stops batching
            if (this.maxBytes <= 0 || batchBytes >= this.maxBytes || streams.size() >= 100) {
                break;
            }
        }
        return streams.toArray(new InputStream[0]);
    }

    /**
     * Positions below smsCount move the SMS cursor and rewind the MMS and part cursors; higher
     * positions move the MMS cursor to messagePosition minus smsCount. For example, with smsCount
     * 3, seek(4) selects MMS row 1.
     */
    public boolean seek(int messagePosition) {
        // Seeking to the current position keeps the cursors as they are, since they already match
        // it.
        if (this.position == messagePosition) return true;
        if (messagePosition < smsCount) {
            if (smsCursor.isClosed() || !smsCursor.moveToPosition(messagePosition)) return false;
            if (mmsCursor != null && !mmsCursor.isClosed()) mmsCursor.moveToFirst();
            if (mmsPartCursor != null && !mmsPartCursor.isClosed()) mmsPartCursor.moveToFirst();
        } else if (messagePosition < smsCount + mmsCount) {
            if (mmsCursor.isClosed() || mmsPartCursor.isClosed()
                    || !mmsCursor.moveToPosition(messagePosition - smsCount)) return false;
            else {
                // The part cursor is rewound and stepped forward to the first part whose mid is
                // not lower than the target message id, so readAttachments starts at that
                // message's parts.
                mmsPartCursor.moveToFirst();
                int idIndex = mmsCursor.getColumnIndex("_id");
                String messageId = mmsCursor.getString(idIndex);
                int partMessageId = mmsPartCursor.getColumnIndex("mid");

                while (true) {
                    String partId = mmsPartCursor.getString(partMessageId);
                    int order = compareIds(partId, messageId);
                    if (order >= 0) {
                        break;
                    }
                    if (!mmsPartCursor.moveToNext()) {
                        break;
                    }
                }
            }
        }
        // nextMessage continues from here, so position must match where the cursors were left.
        this.position = messagePosition;
        return true;
    }

    /**
     * Classifies one MMS address row: type "137" sets isFrom and "151" sets isTo; any other type
     * is neither.
     */
    private class AddressEntry {
        String address;
        boolean isFrom;
        boolean isTo;

        public AddressEntry(String address, String type) {
            this.address = address;
            this.isFrom = type.equals("137");
            //0x97
            this.isTo = type.equals("151");
        }

        public boolean isFromOrTo() {
            return this.isFrom || this.isTo;
        }
    }

    /**
     * Walks the SMS and MMS per-thread counts together, both sorted by thread_id, yielding one
     * count per thread and summing the two when a thread appears in both.
     */
    private class ThreadCountCursor {
        private final String countAlias;
        private final Cursor smsCounts;
        private final Cursor mmsCounts;

        public ThreadCountCursor() {
            this.countAlias = "message_count";
            Cursor sms = null;
            Cursor mms = null;
            // If either query or move fails, any cursor already opened is closed before the
            // exception is rethrown, so a half-built object leaves no open cursor.
            try {
                sms = querySmsCounts();
                mms = queryMmsCounts();
                sms.moveToFirst();
                mms.moveToFirst();
            } catch (RuntimeException e) {
                if (sms != null) sms.close();
                if (mms != null) mms.close();
                throw e;
            }
            this.smsCounts = sms;
            this.mmsCounts = mms;
        }

        public void close() {
            this.smsCounts.close();
            this.mmsCounts.close();
        }

        /**
         * Reads the current row's count and advances; the caller must have checked that the cursor
         * is not after its last row.
         */
        private int nextMmsCount() {
            int result = this.mmsCounts.getInt(this.mmsCounts.getColumnIndex(this.countAlias));
            this.mmsCounts.moveToNext();
            return result;
        }

        private int nextSmsCount() {
            int result = this.smsCounts.getInt(this.smsCounts.getColumnIndex(this.countAlias));
            this.smsCounts.moveToNext();
            return result;
        }

        /**
         * For example, SMS counts (thread 1: 5, thread 3: 2) and MMS counts (thread 1: 1, thread
         * 2: 4) yield 6, then 4, then 2, then false.
         */
        public boolean nextCount(MutableInt destination) {
            int count;
            // Once one side is exhausted, the other is drained row by row; false only when both
            // are after their last row.
            if (this.smsCounts.isAfterLast() || this.mmsCounts.isAfterLast()) {
                if (this.smsCounts.isAfterLast()) {
                    if (this.mmsCounts.isAfterLast()) return false;
                    count = nextMmsCount();
                } else {
                    count = nextSmsCount();
                }
            } else {
                long smsThreadId = this.smsCounts.getLong(this.smsCounts.getColumnIndex("thread_id"));
                long mmsThreadId = this.mmsCounts.getLong(this.mmsCounts.getColumnIndex("thread_id"));
                if (smsThreadId < mmsThreadId) {
                    count = nextSmsCount();
                } else if (mmsThreadId < smsThreadId) {
                    count = nextMmsCount();
                } else {
                    count = nextSmsCount() + nextMmsCount();
                }
            }
            destination.set(count);
            return true;
        }

        private Cursor querySmsCounts() {
            String[] projection = new String[]{"thread_id", "COUNT(_id) AS " + this.countAlias};
            // The selection closes the WHERE parenthesis and opens a GROUP BY, relying on the
            // provider wrapping the selection in parentheses, so rows are grouped and counted per
            // non-null thread_id.
            return query.query(Telephony.Sms.CONTENT_URI, projection, "thread_id IS NOT NULL) GROUP BY (thread_id", null, "thread_id ASC");
        }

        private Cursor queryMmsCounts() {
            // Same grouping trick as querySmsCounts on the MMS table; thread_id ascending order is
            // what the merge in nextCount depends on.
            String[] projection = new String[]{"thread_id", "COUNT(_id) AS " + this.countAlias};
            Cursor result = query.query(Telephony.Mms.CONTENT_URI, projection, "thread_id IS NOT NULL) GROUP BY (thread_id", null, "thread_id ASC");
            return result;
        }
    }
}
