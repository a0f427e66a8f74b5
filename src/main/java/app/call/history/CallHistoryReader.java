/*
 * Reads the device call log in batches and turns each batch into a JSON array stream, resuming
 * after the call id last saved in MigrationStatePrefs. initialize must run first;
 * countWithEstimate calls it when the cursor is still null. It loads the saved id, normalizes the
 * SIM numbers, probes for the phone_account_address column and runs an early query over the newest
 * calls to map each phone account handle to a local number. It then opens the main cursor ordered
 * by _id. openRecordsStream walks that shared cursor, builds a CallRecord for each row through
 * readCurrentRecord, and stores the previous batch's last id each time a new batch is requested.
 */
package app.call.history;

import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import app.messages.PhoneNumberNormalizer;

import content.ContentResolverWrapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import m1.SimCard;
import m1.SimScanner;

import org.json.JSONArray;
import org.json.JSONObject;

import app.logging.Logger;

public class CallHistoryReader {
    /**
     * Row cap, used both as the "limit" query parameter in initialize and as the upper bound on
     * the count that countWithEstimate returns.
     */
    static private int maxRows = 2000;
    /**
     * Fixed time estimate per call; countWithEstimate multiplies it by the row count, so 50 calls
     * give 6000 seconds.
     */
    static private long secondsPerCall = 120;
    /**
     * Optional call log column; it is only requested when probeAddressColumn reports that it can
     * be read.
     */
    static private String phoneAccountAddressColumn = "phone_account_address";
    /**
     * Main cursor over the calls to export, ordered by _id ascending; null until initialize
     * succeeds, then placed on the first row and advanced by openRecordsStream.
     */
    protected Cursor cursor;
    /**
     * Byte budget per batch, checked after each record is added, so a batch can go past it by one
     * record; zero or less ends a batch after a single record.
     */
    private long maxBytes;
    /**
     * Id of the last call handled, kept as a string; loaded in initialize, updated for every
     * record and written back at the start of the next openRecordsStream call.
     */
    private String savedCallId;
    private app.migration2.MigrationStatePrefs store;
    private PhoneNumberNormalizer numberFormatter;
    private boolean hasAddressColumn;
    /**
     * Maps a PhoneAccountHandle to its normalized local number, or to null when none was found;
     * filled by loadAddresses and read by readCurrentRecord and getNumbersInUseBytes.
     */
    private Map addressByHandle = new HashMap<>();
    private Set ownNumbers = new HashSet<>();

    /**
     * Finds the local number of a phone account. On Android 13 and later it asks
     * SubscriptionManager for the handle's subscription, and on older versions it uses
     * TelecomManager.getLine1Number. If that yields nothing or throws SecurityException, it falls
     * back to the account's tel: address. It returns null when the telecom service or the account
     * is missing.
     */
    private String resolveAddress(Context context, PhoneAccountHandle handle) {
        String address = null;

        TelecomManager manager =
                (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (manager == null) {
            return address;
        }

        PhoneAccount account = manager.getPhoneAccount(handle);
        if (account == null) {
            return address;
        }

        // Catching SecurityException lets a missing phone-number permission drop through to the
        // address fallback below instead of failing the whole read.
        try {
            // from Android 13 on the number is queried through the subscription manager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                TelephonyManager telephonyManager =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                SubscriptionManager subscriptionManager =
                        (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                if (telephonyManager != null && subscriptionManager != null) {
                    int subscriptionId = telephonyManager.getSubscriptionId(handle);
                    if (subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                        address = subscriptionManager.getPhoneNumber(subscriptionId);
                        if (!address.isEmpty()) {
                            return address;
                        }
                    }
                }
            } else {
                address = manager.getLine1Number(handle);
                if (address != null && !address.isEmpty()) {
                    return address;
                }
            }
        } catch (SecurityException error) {
            String message = "could not query number for phone account due to error";
            Logger.e("call_history", message + "=" + error);
        }

        // Fallback: an account address such as tel:+15550100 yields "+15550100", while any other
        // scheme, such as sip, yields null.
        Uri telecomAddress = account.getAddress();
        if (telecomAddress == null) {
            return null;
        }

        String scheme = telecomAddress.getScheme();
        if (scheme == null || !scheme.equalsIgnoreCase("tel")) {
            return null;
        }

        String handleNumber = telecomAddress.getSchemeSpecificPart();
        if (handleNumber == null || handleNumber.isEmpty()) {
            return null;
        }
        address = handleNumber;

        return address;
    }

    /**
     * Empty strings become null, so callers only need a single null check.
     */
    private String readAddressFromCursor(Cursor cursor) {
        String address = cursor.getString(
                cursor.getColumnIndex(phoneAccountAddressColumn)
        );
        if (address == null || address.isEmpty()) {
            return null;
        }
        return address;
    }

    /**
     * Checks whether the call log provider exposes phone_account_address by querying just that
     * column, with a limit of one row. A null cursor, a missing column index or any exception
     * makes the probe return false.
     */
    private boolean probeAddressColumn(ContentResolverWrapper contentResolver) {
        Uri callLogUri =
                CallLog.Calls.CONTENT_URI.buildUpon()
                        .appendQueryParameter("limit", String.valueOf(1))
                        .build();

        String[] columns = new String[]{phoneAccountAddressColumn};
        String sortOrder = "_id ASC";

        Cursor cursor;
        try {
            cursor = contentResolver.query(
                    callLogUri, columns, null, null, sortOrder
            );
            if (cursor == null) {
                Logger.e("call_history", "could not initialise cursor with phone account address");
                return false;
            }

            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(phoneAccountAddressColumn);
            if (columnIndex == -1) {
                Logger.e("call_history", "could not get column index for phone account address");
                return false;
            }
            // The value is read and not only the index, so a failure on access also ends in the
            // catch and returns false.
            cursor.getString(columnIndex);
        } catch (Exception error) {
            Logger.e("call_history", "could not access phone account address" + ". error=" + error);
            return false;
        }

        return true;
    }

    /**
     * Walks every row of the early cursor and resolves each distinct handle once, first through
     * resolveAddress. If that gives null and the column exists, it falls back to the row's
     * phone_account_address. Rows without a component name or subscription id, or whose component
     * name does not parse, are skipped; continue jumps to the moveToNext condition.
     */
    private void loadAddresses(Context context, Cursor cursor) {
        int componentNameColumnIndex = cursor.getColumnIndex("subscription_component_name");
        int idColumnIndex = cursor.getColumnIndex("subscription_id");

        // On an empty cursor moveToFirst leaves no valid row, so the method returns before reading
        // any column.
        cursor.moveToFirst();
        if (cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return;
        }

        do {
            String componentName = cursor.getString(componentNameColumnIndex);
            String subscriptionId = cursor.getString(idColumnIndex);

            if (componentName == null || subscriptionId == null) {
                continue;
            }
            ComponentName componentName_ =
                    ComponentName.unflattenFromString(componentName);
            if (componentName_ == null) {
                continue;
            }
            PhoneAccountHandle handle =
                    new PhoneAccountHandle(componentName_, subscriptionId);

            // A null result is stored as well, so resolveAddress runs at most once per handle,
            // even when it finds nothing.
            if (!addressByHandle.containsKey(handle)) {
                String address = resolveAddress(context, handle);
                if (address != null) {
                    address = numberFormatter.normalize(address);
                    new StringBuilder()
                            .append("prepared address=").append(address)
                            .append(" for phone account handle=").append(handle);
                }
                addressByHandle.put(handle, address);
            }

            // The column fallback is tried on every row whose handle still maps to null, so a
            // later row can supply the number that earlier rows lacked.
            if (addressByHandle.get(handle) == null && hasAddressColumn) {
                String address = readAddressFromCursor(cursor);
                if (address != null) {
                    address = numberFormatter.normalize(address);
                    new StringBuilder()
                            .append("prepared address=").append(address)
                            .append(" for phone account handle=").append(handle);
                    addressByHandle.put(handle, address);
                }
            }
        } while (cursor.moveToNext());
    }

    /**
     * Builds a CallRecord from the cursor's current row without moving the cursor. It finds the
     * local number by rebuilding the row's PhoneAccountHandle and looking it up in
     * addressByHandle. A missing or unparsable handle, or a handle with no known number, is logged
     * and leaves the number null.
     */
    public CallRecord readCurrentRecord() {
        String logTag = "call_history";
        String message;

        int callIdColumnIndex = cursor.getColumnIndex("_id");
        int numberColumnIndex = cursor.getColumnIndex("number");
        int callTypeColumnIndex = cursor.getColumnIndex("type");
        int dateColumnIndex = cursor.getColumnIndex("date");
        int durationColumnIndex = cursor.getColumnIndex("duration");
        int countryIsoColumnIndex = cursor.getColumnIndex("countryiso");
        int readColumnIndex = cursor.getColumnIndex("is_read");
        int componentNameColumnIndex = cursor.getColumnIndex("subscription_component_name");
        int idColumnIndex = cursor.getColumnIndex("subscription_id");

        long callId = cursor.getLong(callIdColumnIndex);
        String otherNumber = cursor.getString(numberColumnIndex);
        int callType = cursor.getInt(callTypeColumnIndex);
        long millis = cursor.getLong(dateColumnIndex);
        long durationSeconds = cursor.getLong(durationColumnIndex);
        String countryIso = cursor.getString(countryIsoColumnIndex);
        // is_read is an integer column; any nonzero value counts as read.
        boolean isRead = cursor.getInt(readColumnIndex) != 0;

        String componentName = cursor.getString(componentNameColumnIndex);
        String subscriptionId = cursor.getString(idColumnIndex);

        String number = null;

        if (componentName != null && subscriptionId != null) {
            ComponentName componentName_ = ComponentName.unflattenFromString(componentName);
            if (componentName_ != null) {
                PhoneAccountHandle handle = new PhoneAccountHandle(componentName_, subscriptionId);
                // The lookup hits because a handle built from the same component name and id
                // equals the one that loadAddresses stored.
                number = (String) addressByHandle.get(handle);
                if (number == null) {
                    message = "local participant number missing";
                    Logger.w(logTag, message);
                }
            } else {
                message = "phone account handle invalid";
                Logger.w(logTag, message);
            }
        } else {
            message = "phone account handle missing";
            Logger.w(logTag, message);
        }

        return new CallRecord(callId, callType, millis, durationSeconds, isRead, countryIso, number, otherNumber);
    }

    /**
     * Returns the number of calls to export, capped at maxRows, and initializes lazily when
     * needed; it returns 0 if the cursor could not be opened. When seconds is non-null, seconds[0]
     * receives the estimate: 2500 rows are capped to 2000 and give 240000 seconds.
     */
    public long countWithEstimate(Context context, String phone, long[] seconds) {
        if (cursor == null) {
            initialize(context, phone);
        }
        if (cursor == null) {
            return 0;
        }

        // This local variable shadows the static field, and this.maxRows still reads the static
        // cap.
        long maxRows = Math.min(cursor.getCount(), this.maxRows);

        if (seconds != null) {
            seconds[0] = secondsPerCall * maxRows;
        }

        return maxRows;
    }

    /**
     * Builds the next batch, starting at the cursor's current row and reading until the rows run
     * out or the summed JSON size reaches maxBytes. It leaves the cursor on the first row of the
     * following batch. It returns null once the cursor is missing, closed or exhausted. seconds
     * must have at least one element, because seconds[0] receives the record count.
     */
    public InputStream openRecordsStream(long[] seconds) {
        // The id stored here is the last one of the previous batch, so a batch is recorded as done
        // only when the caller asks for the next one.
        if (savedCallId != null) {
            store.setValue(
                    app.migration2.MigrationStatePrefs.DataType.CallHistory, savedCallId
            );
        }

        // Stopping if the cursor hasn't been initialized or terminated
        if (cursor == null || cursor.isClosed()) {
            return null;
        }

        // Terminating the cursor when it has been read completely before
        if (cursor.isBeforeFirst() || cursor.isAfterLast()) {
            String message = "cursor is EOF";
            Logger.w("call_history", message);
            // Closing the cursor makes every later call return null at the closed check above.
            cursor.close();
            return null;
        }

        long sumBytes = 0;
        JSONArray callsJsonArray = new JSONArray();
        while (true) {
            CallRecord callRecord = readCurrentRecord();
            JSONObject jsonObject = callRecord.toJson();

            if (jsonObject != null) {
                callsJsonArray.put(jsonObject);
                // Only each object's own text is counted, without the array's brackets and commas,
                // so the sum is slightly below the size of the final payload.
                byte[] jsonBytes = jsonObject.toString().getBytes();
                sumBytes += jsonBytes.length;
            }
            savedCallId = callRecord.getCallId();

            // Return the call history array if we have collected enough data
            // or if we have reached the last record
            if (!cursor.moveToNext() || cursor.isAfterLast()) {
                break;
            } else if (maxBytes <= 0 || sumBytes >= maxBytes) {
                // With maxBytes 1000 and records of 300 bytes each, the loop stops after the
                // fourth record, at 1200 bytes.
                break;
            }
        }

        seconds[0] = callsJsonArray.length();

        byte[] jsonBytes = callsJsonArray.toString().getBytes();

        return new ByteArrayInputStream(jsonBytes);
    }

    /**
     * Exports every value in addressByHandle, including null entries for handles that had no
     * number, under numbers_in_use.
     */
    public byte[] getNumbersInUseBytes() {
        String[] addresses =
                (String[]) addressByHandle.values().toArray(new String[0]);
        NumbersInUseData numbersInUseData =
                new NumbersInUseData(addresses);
        return numbersInUseData.toJsonBytes();
    }

    /**
     * Prepares all reading state and must run before openRecordsStream. The first query sorts by
     * date descending and sees the newest maxRows non-blocked calls; it loads the local numbers,
     * and its oldest row's date becomes a lower bound. The second query keeps calls at or after
     * that date, and after the saved id if there is one, ordered by _id ascending. Export
     * therefore resumes after the last exported call and stays within the newest window.
     */
    public void initialize(Context context, String phone) {
        ContentResolverWrapper contentResolver =
                new ContentResolverWrapper(context.getContentResolver());

        store = new app.migration2.MigrationStatePrefs(context, phone);
        savedCallId = store.getValue(
                app.migration2.MigrationStatePrefs.DataType.CallHistory
        );

        String tag = "call_history";
        String message = "saved_call_id=" + savedCallId;
        Logger.i(tag, message);

        numberFormatter =
                new PhoneNumberNormalizer(context);

        SimScanner simScanner = new SimScanner();
        List<SimCard> simCards = simScanner.getSimCards(context);
        for (SimCard simCard: simCards) {
            String number = simCard.getPhoneNumber();
            number = numberFormatter.normalize(number);
            ownNumbers.add(number);
        }

        Uri callLogUri =
                CallLog.Calls.CONTENT_URI.buildUpon()
                        .appendQueryParameter("limit", String.valueOf(maxRows))
                        .build();

        String[] columns = new ArrayList<String>() {{
            add("_id");
            add("number");
            add("type");
            add("date");
            add("duration");
            add("countryiso");
            add("is_read");
            add("subscription_component_name");
            add("subscription_id");
        }}.toArray(new String[0]);

        // The optional column is appended only after a successful probe, so the main queries never
        // ask for a column the provider lacks.
        hasAddressColumn = probeAddressColumn(contentResolver);
        if (hasAddressColumn) {
            List<String> columns_ =
                    new ArrayList<>(java.util.Arrays.asList(columns));
            columns_.add(phoneAccountAddressColumn);
            columns = columns_.toArray(new String[0]);
            message = "phone account address field available";
            Logger.i(tag, message);
        } else {
            message = "could not access phone account address field";
            Logger.w(tag, message);
        }

        List<String> selectionStrings = new ArrayList<>();

        // On API 24 and later this builds "(6, 4)", so the selection reads "type NOT IN (6, 4)"
        // and drops blocked calls and voicemail.
        String callTypes = "(";
        callTypes += String.valueOf(CallLog.Calls.BLOCKED_TYPE);
        // voicemail entries are also excluded from Android 7.0 (API 24) on
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            callTypes += (", " + String.valueOf(CallLog.Calls.VOICEMAIL_TYPE));
        }
        callTypes += ")";

        selectionStrings.add("type NOT IN " + callTypes);

        String sortOrder = "date DESC";

        String selection = String.join(" AND ", selectionStrings);
        Cursor earlyCursor =
                contentResolver.query(callLogUri, columns, selection, null, sortOrder);
        if (earlyCursor == null) {
            Logger.e(tag, "could not initialize cursor");
            return;
        }

        loadAddresses(context, earlyCursor);

        // Because the early cursor sorts by date descending, its last row is the oldest call in
        // the window; an empty cursor gives 0, so the date filter then keeps every row.
        earlyCursor.moveToLast();
        int dateIndex = earlyCursor.getColumnIndex("date");

        long millis =
                earlyCursor.isBeforeFirst() || earlyCursor.isAfterLast() ?
                        0 : earlyCursor.getLong(dateIndex);

        selectionStrings.add("date >= " + millis);

        if (savedCallId != null) {
            // Ids are compared as numbers, so resuming skips every call up to and including the
            // last one exported.
            selectionStrings.add("_id > " + savedCallId);
        }

        sortOrder = "_id ASC";

        selection = String.join(" AND ", selectionStrings);
        cursor =
                contentResolver.query(callLogUri, columns, selection, null, sortOrder);
        if (cursor == null) {
            Logger.e(tag, "could not initialize cursor");
            return;
        }

        // Placing the cursor on the first row lets openRecordsStream treat an empty result as
        // exhausted on its first call.
        cursor.moveToFirst();
    }

    /**
     * Sets the per-batch byte budget that openRecordsStream reads; it is meant to be set before
     * the first batch.
     */
    public void setMaxBytes(long maxBytes) {
        this.maxBytes = maxBytes;
    }
}
