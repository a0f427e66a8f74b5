package app.transfer;

import android.content.Context;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import app.accounts.ApplicationContentResolver;
import app.core.AppContextHolder;
import app.logging.Logger;

/**
 * Items of data set 8, "applications" in request paths: the apps installed on this device, one
 * item per package under the single account "__all". A full item is a small JSON record naming
 * the package.
 */
public class MediaItemProvider implements ItemProvider {
    private static final String ACCOUNT_ID = "__all";

    private String[] readPackageNames() {
        Context context = AppContextHolder.getContext();
        if (context == null) {
            return new String[0];
        }
        String[] names = new ApplicationContentResolver().getInstalledPackageNames(context);
        return (names != null) ? names : new String[0];
    }

    @Override
    public ItemSummary getItemSummaries(String accountId) {
        if (!ACCOUNT_ID.equals(accountId)) {
            return new ItemSummary(5101);
        }

        String[] names = readPackageNames();
        DataItem[] items = new DataItem[names.length];
        for (int i = 0; i < names.length; i++) {
            DataItem item = new DataItem();
            item.setDataType(8);
            item.setAccountId(accountId);
            item.setItemId(names[i]);
            items[i] = item;
        }
        return new ItemSummary(0, items);
    }

    @Override
    public ItemSummary getRootSummaries() {
        DataItem item = new DataItem();
        item.setItemId(ACCOUNT_ID);
        item.setDataType(2);
        return new ItemSummary(0, item);
    }

    @Override
    public FetchResult getItemResult(String accountId, String itemId) {
        return FetchResult.createSuccess(accountId, itemId);
    }

    @Override
    public ItemSummary getFullItem(String accountId, String itemId) {
        if (!ACCOUNT_ID.equals(accountId)) {
            return new ItemSummary(5101);
        }

        boolean installed = false;
        for (String name : readPackageNames()) {
            installed |= name.equals(itemId);
        }
        if (!installed) {
            return new ItemSummary(5103);
        }

        try {
            JSONObject json = new JSONObject();
            json.put("packageName", itemId);

            DataItem item = new DataItem();
            item.setDataType(8);
            item.setAccountId(accountId);
            item.setItemId(itemId);
            item.setRawData(json.toString().getBytes(StandardCharsets.UTF_8));

            ItemSummary summary = new ItemSummary(0, item);
            summary.setContentType("application/json");
            return summary;
        } catch (Exception e) {
            Logger.error("MediaItemProvider", "getFullItem, Exception: " + e);
            return new ItemSummary(204);
        }
    }

    @Override
    public long getCount() {
        return readPackageNames().length;
    }
}
