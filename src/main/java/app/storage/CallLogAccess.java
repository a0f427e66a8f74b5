package app.storage;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import app.core.AppContextHolder;
import app.core.PermissionChecker;
import app.logging.Logger;
import app.transfer.DataItem;

/**
 * The call history as data set 19 of the legacy data server: one account "__all" holding one
 * item, "calllog", whose content is every call as a JSON array (number, name, date in
 * milliseconds, duration in seconds, type as the provider stores it).
 */
public class CallLogAccess {
    private static final String ACCOUNT_ID = "__all";
    private static final String ITEM_ID = "calllog";

    public DataItem[] getAccounts() {
        DataItem account = new DataItem();
        account.setItemId(ACCOUNT_ID);
        account.setDataType(2);
        return new DataItem[]{account};
    }

    public DataItem[] getSummaries() {
        DataItem summary = newItem();
        summary.setItemSize(Integer.toString(readCalls().toString().getBytes(StandardCharsets.UTF_8).length));
        return new DataItem[]{summary};
    }

    public DataItem getItem() {
        DataItem item = newItem();
        item.setRawData(readCalls().toString().getBytes(StandardCharsets.UTF_8));
        return item;
    }

    private DataItem newItem() {
        DataItem item = new DataItem();
        item.setDataType(19);
        item.setAccountId(ACCOUNT_ID);
        item.setItemId(ITEM_ID);
        return item;
    }

    /**
     * Empty without the call log permission, a context or a provider answer.
     */
    private JSONArray readCalls() {
        JSONArray calls = new JSONArray();
        Context context = AppContextHolder.getContext();
        if ((context == null) || !new PermissionChecker().hasCallLogAccess()) {
            return calls;
        }

        String[] projection = {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE,
                CallLog.Calls.DURATION, CallLog.Calls.TYPE};
        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection,
                null, null, CallLog.Calls.DATE + " ASC")) {
            if (cursor == null) {
                return calls;
            }
            while (cursor.moveToNext()) {
                JSONObject call = new JSONObject();
                call.put("number", cursor.getString(0));
                call.put("name", cursor.getString(1));
                call.put("date", cursor.getLong(2));
                call.put("duration", cursor.getLong(3));
                call.put("type", cursor.getInt(4));
                calls.put(call);
            }
        } catch (Exception e) {
            Logger.error("CallLogAccess", "could not read the call log. error=" + e);
        }
        return calls;
    }
}
