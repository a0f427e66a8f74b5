/*
 * Estimates how many items and how many bytes each user-data category holds, returns both as a
 * StorageUsage, and reports most categories to analytics. Counts come from DataAccess by numeric
 * data type. Most byte figures are the count times a fixed size per item, while photos, videos and
 * messages use byte totals written into one-element arrays by their query objects.
 */
package app.storage;

import android.content.Context;
import android.os.Build;

import app.accounts.ApplicationContentResolver;
import app.analytics.AnalyticsManager;
import app.transfer.DataAccess;
import app.transfer.MessagesAccess;

public class StorageCategories {

    /**
     * One provider serves every count in this class and is also handed to MessagesAccess.
     */
    private DataAccess provider = new DataAccess();

    private long querySize(int dataType) {
        return provider.getItemCount(dataType);
    }

    public StorageUsage accountsUsage() {
        // ~5 KB per account
        final long count = querySize(17);
        AnalyticsManager.recordCategoryCount(AnalyticsManager.DataCategory.Accounts, count);
        return new StorageUsage(count, count * 5 * 1024);
    }

    public StorageUsage appCacheUsage(Context context) {
        // estimated as 120 KB per installed package
        final long count = new ApplicationContentResolver().getInstalledPackageNames(context).length;
        return new StorageUsage(count, count * 120 * 1024);
    }

    public StorageUsage bookmarksUsage() {
        // ~3 KB per bookmark
        final long count = querySize(7);
        AnalyticsManager.recordCategoryCount(AnalyticsManager.DataCategory.Bookmarks, count);
        return new StorageUsage(count, count * 3 * 1024);
    }

    public StorageUsage calendarsUsage() {
        // ~256 bytes per calendar record
        final long count = querySize(1);
        AnalyticsManager.recordCategoryCount(AnalyticsManager.DataCategory.Calendars, count);
        return new StorageUsage(count, count * 256);
    }

    public StorageUsage contactsUsage() {
        // ~512 bytes per contact record
        final long count = querySize(0);
        AnalyticsManager.recordCategoryCount(AnalyticsManager.DataCategory.Contacts, count);
        return new StorageUsage(count, count * 512);
    }

    public StorageUsage photosAndVideosUsage() {
        // These one-element arrays act as out-parameters. getCount returns the count and writes
        // the byte total into slot 0.
        final long[] photoSize = new long[1];
        final long[] videoSize = new long[1];
        final long pc;
        final long vc;

        // Android 10 (Q) and later use MediaStoreQuery and earlier releases use LegacyMediaQuery,
        // both queried with data types 3 and 5.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final MediaStoreQuery query = new MediaStoreQuery();
            pc = query.getCount(3, photoSize);
            vc = query.getCount(5, videoSize);
        } else {
            final LegacyMediaQuery query = new LegacyMediaQuery();
            pc = query.getCount(3, photoSize);
            vc = query.getCount(5, videoSize);
        }

        AnalyticsManager.recordCategoryCount(AnalyticsManager.DataCategory.Photos, pc);
        AnalyticsManager.addCategoryTotal(AnalyticsManager.DataCategory.Photos, photoSize[0]);
        AnalyticsManager.recordCategoryCount(AnalyticsManager.DataCategory.Videos, vc);
        AnalyticsManager.addCategoryTotal(AnalyticsManager.DataCategory.Videos, videoSize[0]);

        // The combined result adds the two counts and the two byte totals, while analytics keep
        // photos and videos apart.
        return new StorageUsage(pc + vc, photoSize[0] + videoSize[0]);
    }

    public StorageUsage messagesUsage() {
        final long[] tmp = new long[1];
        final MessagesAccess access = new MessagesAccess(provider);
        // Returns the message count and writes the byte total into tmp[0], the same out-parameter
        // pattern the media queries use.
        final long count = access.getStorageUsage(tmp);
        AnalyticsManager.recordCategoryCount(AnalyticsManager.DataCategory.Messages, count);
        AnalyticsManager.addCategoryTotal(AnalyticsManager.DataCategory.Messages, tmp[0]);
        return new StorageUsage(count, tmp[0]);
    }
}
