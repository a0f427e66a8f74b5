/*
 * Routes data requests by numeric data type. A provider from ProviderFactory is tried first, and
 * only when none exists do fixed type numbers fall through to the message, call log, contacts,
 * media or file helpers. Each answer is wrapped in a ResultCode subclass holding a code and the
 * DataItem array; the routes here use 0 on their success paths and 1 for unmatched types. One
 * message helper is created per instance and shared by the account, count, summary and item calls,
 * and refresh passes through to it.
 */
package app.transfer;

import android.os.Build;

import app.logging.Logger;
import app.storage.CallLogAccess;
import app.storage.ContactsAccess;
import app.storage.FileScanner;
import app.storage.LegacyMediaQuery;
import app.storage.MediaStoreQuery;
import app.storage.ScopedFileStore;

public class DataAccess {
    /**
     * Created with this instance as parent so it can build the inner result classes, which need an
     * enclosing DataAccess.
     */
    MessagesAccess messageAccess = new MessagesAccess(this);

    public class SummariesResult extends ResultCode {
        SummariesResult(int resultCode, DataItem items[]){
            super(resultCode);
            this.items = items;
        }

        private DataItem items[];

        public DataItem[] getItems() {
            return items;
        }
    }

    class AccountsResult extends ResultCode {
        AccountsResult(int resultCode, DataItem items[]){
            super(resultCode);
            this.items = items;
        }

        DataItem[] getItems() {
            return items;
        }

        private DataItem items[];
    }

    public class ItemResult extends ResultCode {
        ItemResult(int resultCode, DataItem items[]) {
            super(resultCode);
            this.items = items;
        }

        /**
         * Copies status and items, and maps the content type to the title and the URL to the
         * summary text. A null value keeps the empty-string default, so this constructor never
         * leaves title or summary null.
         */
        ItemResult(ItemProvider.ItemSummary info) {
            super(info.status);
            items = info.items;
            String title = info.getContentType();
            String summary = info.getUrl();
            if (title != null)
                this.title = title;
            if (summary != null)
                this.summary = summary;
        }

        String getSummary() {
            return summary;
        }

        String getTitle() {
            return title;
        }

        public DataItem[] getItems() {
            return items;
        }

        private String title = "";
        private String summary = "";
        private DataItem[] items;

        void setSummary(String summary) {
            this.summary = summary;
        }

        void setTitle(String title) {
            this.title = title;
        }
    }

    public void refresh() {
        messageAccess.refresh();
    }

    AccountsResult getAccounts(int dataType) {
        // The cache is loaded on every call, before the provider lookup.
        ItemCache.load();
        ItemProvider provider = ProviderFactory.getProvider(dataType);
        if (provider != null) {
            ItemProvider.ItemSummary info = provider.getRootSummaries();
            return new AccountsResult(info.status, info.items);
        } else if(dataType == 6) {
            // Type 6 goes to the message helper, which answers with its two pseudo-accounts.
            return messageAccess.getAccounts(dataType);
        } else if(dataType == 19) {
            CallLogAccess cAccess = new CallLogAccess();
            DataItem[] items = cAccess.getAccounts();
            return new AccountsResult(0, items);
        } else if(dataType == 9) {
            ContactsAccess cAccess = new ContactsAccess();
            DataItem[] items = cAccess.getAccounts();
            return new AccountsResult(0, items);
        } else {
            Logger.warn("DataAccess", "getAccounts, Unexpected Account Item Type: " + dataType);
            // Unmatched types get code 1 and a null item array, so callers must check the code
            // before reading items.
            return new AccountsResult(1, null);
        }
    }

    private SummariesResult getMediaFileSummaries(int dataType) {
        Logger.trace("DataAccess", ">> DataItem.getMediaFileSummaries");
        DataItem[] items;
        // API level 29 and above use MediaStoreQuery and older releases use LegacyMediaQuery;
        // either way the code is 0.
        if(Build.VERSION.SDK_INT >= 29) {
            MediaStoreQuery mMediaAccess = new MediaStoreQuery();
            items = mMediaAccess.getMediaFiles(dataType);
        } else {
            LegacyMediaQuery mMediaAccess = new LegacyMediaQuery();
            items = mMediaAccess.getFiles(dataType);
        }
        Logger.trace("DataAccess", "DataItem.getMediaFileSummaries");
        return new SummariesResult(0, items);
    }

    public long getItemCount(int dataType) {
        ItemProvider provider = ProviderFactory.getProvider(dataType);
        if (provider != null) {
            // Only providers and type 6 report a count; every other type reports 0.
            return provider.getCount();
        } else if (dataType == 6) {
            return messageAccess.getItemCount();
        }
        return 0;
    }

    public SummariesResult getItemSummaries(int dataType, String accountId) {
        ItemProvider provider = ProviderFactory.getProvider(dataType);
        if (provider != null) {
            ItemProvider.ItemSummary info = provider.getItemSummaries(accountId);
            return new SummariesResult(info.status, info.items);
        }else if(dataType == 6) {
            return messageAccess.getItemSummaries(dataType, accountId);
        } else if(dataType == 19) {
            CallLogAccess cAccess = new CallLogAccess();
            DataItem[] dataItems = cAccess.getSummaries();
            return new SummariesResult(0, dataItems);
        } else if(dataType == 9) {
            ContactsAccess cAccess = new ContactsAccess();
            DataItem[] dataItems = cAccess.getSummaries();
            return new SummariesResult(0, dataItems);
        } else if (dataType == 3 ||
                dataType == 4 || dataType == 5) {
            // Types 3, 4 and 5 share one media query; they are the same numbers ContentTypes maps
            // to image, audio and video.
            return getMediaFileSummaries(dataType);
        }else if(dataType == 18) {
            DataItem[] items;
            // Type 18 lists files through the scoped store singleton on API 29 and above,
            // otherwise through the file scanner singleton.
            if(Build.VERSION.SDK_INT >= 29) {
                items = ScopedFileStore.getInstance().getFiles();
            } else {
                FileScanner scanner = FileScanner.getInstance();
                items = scanner.getFiles();
            }
            return new SummariesResult(0, items);
        } else {
            // Unmatched types here get an empty array rather than null, unlike getAccounts.
            return new SummariesResult(1, new DataItem[0]);
        }
    }

    ItemResult getItems(DataItem items[]) {
        // Exactly one item is accepted; an empty or multi-item array gives code 1 with null items,
        // and a null array throws.
        if (items.length != 1)
            return new ItemResult(1, null);

        DataItem item = items[0];
        int dataType = item.getDataType();
        ItemProvider provider = ProviderFactory.getProvider(dataType);
        if (provider != null) {
            // The provider looks up the full item by the item's account id and item id.
            ItemProvider.ItemSummary itemSummary = provider.getFullItem(item.getAccountId(), item.getItemId());
            return new ItemResult(itemSummary);
        } else if(dataType == 6) {
            return messageAccess.getItems(items);
        } else if(dataType == 19) {
            CallLogAccess cAccess = new CallLogAccess();
            DataItem dataItem = cAccess.getItem();
            // The helper's single item is wrapped in a status-0 summary, so it goes through the
            // same title and summary mapping as provider results.
            ItemProvider.ItemSummary itemSummary = new ItemProvider.ItemSummary(0, dataItem);
            return new ItemResult(itemSummary);
        } else if(dataType == 9) {
            ContactsAccess cAccess = new ContactsAccess();
            DataItem dataItem = cAccess.getItem();
            ItemProvider.ItemSummary itemSummary = new ItemProvider.ItemSummary(0, dataItem);
            return new ItemResult(itemSummary);
        }
        return new ItemResult(1, null);
    }

    public class ItemStatusResult extends ResultCode {
        private final ItemProvider.FetchResult status;

        /**
         * Used when no provider exists; the FetchResult stays null, so getStatus returns null for
         * these results.
         */
        public ItemStatusResult(int status) {
            super (status);
            this.status = null;
        }

        public ItemStatusResult(ItemProvider.FetchResult status) {
            super (status.getStatus());
            this.status = status;
        }

        public ItemProvider.FetchResult getStatus() {
            return status;
        }
    }

    ItemStatusResult getItemStatus(DataItem item) {
        ItemProvider provider = ProviderFactory.getProvider(item.getDataType());
        if (provider != null) {
            ItemProvider.FetchResult itemSummary = provider.getItemResult(item.getAccountId(), item.getItemId());
            return new ItemStatusResult(itemSummary);
        }
        // Only provider-backed types have a fetch status; every other type yields code 1 with a
        // null FetchResult.
        return new ItemStatusResult(1);
    }
}
