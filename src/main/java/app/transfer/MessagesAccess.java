/*
 * Serves the SMS and MMS side of DataAccess as two pseudo-accounts. Their ids, "__SMS" and
 * "__MMS", later select the SMS or MMS helper for summaries and item contents. Both helpers are
 * built in the constructor with the parent DataAccess, which the result objects need as their
 * enclosing instance. Public methods wrap the private queries and turn
 * UnsupportedOperationException into empty or zero answers, and calls made without SMS permission
 * also give empty results.
 */
package app.transfer;

import android.content.Context;

import app.core.AppContextHolder;
import app.core.PermissionChecker;
import app.logging.Logger;
import app.messages.MessageReader;

public class MessagesAccess {
    private DataAccess dataAccess = null;
    private SmsMessageAccess smsAccess = null;
    private MmsMessageProvider mmsAccess = null;

    /**
     * Returns the message count, or 0 without SMS permission or an app context. When an array is
     * passed, its element 0 receives the reader's byte estimate, so the array needs a length of at
     * least 1.
     */
    private long queryStorageUsage(long[] estimateResult) {
        if (!new PermissionChecker().hasSmsAccess()) return 0L;
        final Context ctx = AppContextHolder.getContext();
        if (ctx == null) return 0L;
        if (estimateResult == null) {
            MessageReader temp = new MessageReader(false);
            return temp.totalCount(ctx);
        }
        MessageReader temp = new MessageReader(false);
        long count = temp.totalCount(ctx);
        estimateResult[0] = temp.estimateTotalBytes();
        return count;
    }

    private DataAccess.SummariesResult queryItemSummaries(int dataType, String accountId) {
        Logger.trace(TAG, ">> getItemSummaries, Item Type: " + dataType + ", AccountId: " + accountId);
        // Without SMS access, report an empty list
        if (!new PermissionChecker().hasSmsAccess()) {
            return dataAccess.new SummariesResult(0, new DataItem[0]);
        }
        DataAccess.SummariesResult result = null;
        // A null accountId throws inside this try and is logged like any other exception. That
        // case and an unmatched id both leave result null, which ends as code 1 with null items.
        try {
            // SMS or MMS?
            if (accountId.equals("__SMS")) {
                result = smsAccess.listItemSummaries(dataType, accountId);
            } else if (accountId.equals("__MMS")) {
                result = mmsAccess.getItemSummaries(dataType, accountId);
            }
        } catch (Exception ex) {
            Logger.error(TAG, "getItemSummaries, Exception: " + ex);
        }

        if (result == null) result = dataAccess.new SummariesResult(1, null);

        Logger.trace(TAG, "<< getItemSummaries");

        return result;
    }

    private static String TAG = "MessagesAccess";

    public MessagesAccess(DataAccess parent) {
        // Set Parent
        dataAccess = parent;
        smsAccess = new SmsMessageAccess(dataAccess);
        mmsAccess = new MmsMessageProvider(dataAccess);
    }

    public void refresh() {
        mmsAccess.cleanup();
    }

    DataAccess.AccountsResult getAccounts(int dataType) {
        // Build list of pseudo-accounts for SMS and MMS
        DataItem sms = new DataItem();
        // Both pseudo-accounts get data type 2 whatever type was requested. Their item ids become
        // the account ids that queryItemSummaries and getItems match on.
        sms.setItemId("__SMS");
        sms.setDataType(2);
        DataItem mms = new DataItem();
        mms.setItemId("__MMS");
        mms.setDataType(2);
        DataItem accounts[] = {sms, mms};
        return dataAccess.new AccountsResult(0, accounts);
    }

    public long getItemCount() {
        // Passing null skips the byte estimate and asks only for the count.
        return getStorageUsage(null);
    }

    public long getStorageUsage(long[] estimateResult) {
        try {
            return queryStorageUsage(estimateResult);
        } catch (UnsupportedOperationException e) {
            return 0L;
        }
    }

    public DataAccess.SummariesResult getItemSummaries(int dataType, String accountId) {
        try {
            return queryItemSummaries(dataType, accountId);
        } catch (UnsupportedOperationException e) {
            return dataAccess.new SummariesResult(0, new DataItem[0]);
        }
    }

    public DataAccess.ItemResult getItems(DataItem[] items)
    {
        DataAccess.ItemResult result = null;
        // Make sure we actually got some items
        if (items.length == 0) return dataAccess.new ItemResult(204, null);

        // Only one item is processed at a time
        if (items.length != 1) {
            return dataAccess.new ItemResult(1, null);
        }

        // Determine if this is a request for contents of an SMS or an MMS
        String parentId = items[0].getAccountId();
        // The item's account id, not its own id, decides the route; any value other than the two
        // pseudo-account ids gives code 1.
        if (parentId.equals("__SMS")) {
            result = smsAccess.buildItemsResult(items);
        } else if (parentId.equals("__MMS")) {
            result = mmsAccess.getItemContents(items);
        }
        else {
            result = dataAccess.new ItemResult(1, null);
        }
        return result;
    }
}
