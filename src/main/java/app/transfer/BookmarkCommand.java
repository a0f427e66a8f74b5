/*
 * Serves the device's bookmarks as transfer items through ItemProvider. Summaries and full fetches
 * accept only the "__all" account and answer any other id with status 5101. Both paths go through
 * cacheBookmarks, which fills ItemCache under data type 7 on first use so later calls reuse the
 * same list. getFullItem then looks one entry up by id and serializes it to JSON. Count and
 * summaries first check bookmark support, and the public overrides turn an
 * UnsupportedOperationException into an empty, status-0 result.
 */
package app.transfer;

import android.content.Context;

import bookmarks.BookmarkCursorReader;
import app.core.AppContextHolder;
import app.core.PermissionChecker;
import app.logging.Logger;
import org.json.JSONObject;

/* CMDGenerateBookmarks
 *
 */
public class BookmarkCommand implements ItemProvider {

	private int iconColumn = -1;
	private int folderColumn = -1;
	private int titleColumn = -1;
	private int urlColumn = -1;
	private int idColumn = -1;

	public BookmarkCommand() {
		Logger.info("CMDGenerateBookmarks", ">> CMDGenerateBookmarks");
		Logger.info("CMDGenerateBookmarks", "<< CMDGenerateBookmarks");
	}

	/**
	 * Writes one bookmark as a JSON object with itemID, itemTitle, itemFolder, itemUrl and
	 * itemIcon keys and returns its bytes in the platform default charset. Any exception is logged
	 * and gives null, so getFullItem may attach null raw data.
	 */
	private byte[] buildBookmarkData(final BookmarkItem item) {
		
		byte[] result = null;

		try {
			String encodedIcon = ImageEncoder.encode(item.iconData);
			// A missing icon encoding becomes an empty string, because org.json drops a key whose
			// value is put as null; this keeps itemIcon present in every entry.
			if (encodedIcon == null)
				encodedIcon = "";

			JSONObject jsonEntry = new JSONObject();
			jsonEntry.put("itemID", item.getItemId());
			jsonEntry.put("itemTitle", item.title);
			jsonEntry.put("itemFolder", item.folder);
			jsonEntry.put("itemUrl", item.url);
			jsonEntry.put("itemIcon", encodedIcon);

			String text = jsonEntry.toString();

			Logger.info("CMDGenerateBookmarks", "getBookmarkData, Text: " + text);

			result = text.getBytes();
		} catch (Exception ex) {
			Logger.warn("CMDGenerateBookmarks", "buildBookmarkData, Exception: " + ex);
		}

		return result;
	}

	/* ----------------------------------------------------------------------------------------
	 * Build a cached list of all of the Bookmarks in the device.
	 * ----------------------------------------------------------------------------------------
	 */
	private HasItemId[] cacheBookmarks(final String accountId) {

		Logger.info("CMDGenerateBookmarks", ">> cacheBookmarks");

		// The cache key is the data type (7 for bookmarks) plus the account id. Null means nothing
		// is stored yet, so the list is read once and stored for the following getFullItem
		// lookups.
		HasItemId[] result = ItemCache.getItems(7, accountId);
		
		if (result == null) {
			result = readBookmarks();
			ItemCache.putItems(7, accountId, result);
		}

		Logger.info("CMDGenerateBookmarks", "<< cacheBookmarks, Num Items: " + result.length);

		return result;
	}

	private long queryBookmarkCount() {
		
		PermissionChecker permCheck = new PermissionChecker();
		// An unsupported device reports zero without touching the context or the bookmark reader.
		if (!permCheck.supportsBookmarks()) {
			return 0;
		}

		Context context = AppContextHolder.getContext();
		if (context == null) {
			return 0;
		}

		long count = new BookmarkCursorReader().getBookmarkCount(context);

		return count;
	}

	private ItemProvider.ItemSummary buildItemSummaries(final String accountId) {

		PermissionChecker permCheck = new PermissionChecker();
		if (!permCheck.supportsBookmarks()) {
			// Lack of bookmark support is reported as success (status 0) with no items, not as an
			// error code.
			return new ItemProvider.ItemSummary(0, new DataItem[0]);
		}

		Logger.info("CMDGenerateBookmarks", ">> getItemSummaries");

		// Only the "__all" id that getRootSummaries hands out is valid. A null accountId throws
		// NullPointerException here, which getItemSummaries does not catch.
		if (!accountId.equals("__all")) {

			Logger.info("CMDGenerateBookmarks", "getItemSummaries, Bad Account ID: " + accountId);

			return new ItemProvider.ItemSummary(5101);
		}

		HasItemId[] items = cacheBookmarks(accountId);

		int numOfItems = items.length;
		DataItem[] dataItems = new DataItem[numOfItems];
		// Each summary entry carries only type, id and account. The content is built later, one
		// item at a time, by getFullItem.
		for (int i = 0; i < numOfItems; i++) {
			// The cast holds only while the type-7 cache entry contains BookmarkItem objects.
			BookmarkItem entry = (BookmarkItem) items[i];
			DataItem dataItem = new DataItem();
			dataItem.setDataType(7);
			dataItem.setItemId(entry.getItemId());
			dataItem.setAccountId(accountId);

			dataItems[i] = dataItem;
		}

		ItemProvider.ItemSummary summary = new ItemProvider.ItemSummary(0, dataItems);

		Logger.info("CMDGenerateBookmarks", "<< getItemSummaries, Num Items: " + numOfItems);

		return summary;
	}

	private BookmarkItem[] readBookmarks() {

		Logger.info("CMDGenerateBookmarks", ">> readBookmarks");

		BookmarkItem[] result = new BookmarkItem[0];

		return result;
	}

	@Override
	public ItemProvider.ItemSummary getItemSummaries(final String accountId) {
		try {
			return buildItemSummaries(accountId);
		} catch (UnsupportedOperationException ex) {
			return new ItemSummary(0, new DataItem[0]);
		}
	}

	@Override
	public ItemProvider.ItemSummary getRootSummaries() {
		// Lists a single root item, "__all" with data type 2, which is the one account id the
		// other methods accept.
		ItemProvider.ItemSummary summary = null;

		DataItem dataItem = new DataItem();
		dataItem.setItemId("__all");
		dataItem.setDataType(2);

		summary = new ItemProvider.ItemSummary(0, dataItem);

		return summary;
	}

	@Override
	public ItemProvider.FetchResult getItemResult(final String accountId, final String itemId) {
		// Reports success with code 100 for any account and item, without a lookup.
		return FetchResult.createSuccess(accountId, itemId);
	}

	@Override
	public ItemProvider.ItemSummary getFullItem(final String accountId, final String itemId) {
		Logger.info("CMDGenerateBookmarks", ">> getFullItem");

		if (!accountId.equals("__all")) {

			Logger.info("CMDGenerateBookmarks", "getFullItem, Bad Account ID: " + accountId);

			return new ItemProvider.ItemSummary(5101);
		}

		// Called only for its side effect: it makes sure the cache is filled before the
		// single-item lookup below.
		cacheBookmarks(accountId);

		BookmarkItem entry = (BookmarkItem) ItemCache.getItem(7, accountId, itemId);
		if (entry == null) {
			Logger.info("CMDGenerateBookmarks", "getFullItem, Cannot Find Item: " + itemId);

			// 5103 marks an item id that is not in the cached list, as opposed to 5101 for a bad
			// account.
			return new ItemProvider.ItemSummary(5103);
		}

		DataItem dataItem = new DataItem();
		dataItem.setDataType(7);
		dataItem.setAccountId(accountId);
		dataItem.setItemId(itemId);
		dataItem.setRawData(buildBookmarkData(entry));

		ItemProvider.ItemSummary summary = new ItemProvider.ItemSummary(0, dataItem);

		// Matches the JSON body produced by buildBookmarkData.
		summary.setContentType("application/json");

		Logger.info("CMDGenerateBookmarks", "<< getFullItem");

		return summary;
	}

	@Override
	public long getCount() {
		try {
			return queryBookmarkCount();
		} catch (UnsupportedOperationException ex) {
			return 0;
		}
	}

	/**
	 * Holds the fields that buildBookmarkData serializes; concrete subclasses supply the id used
	 * for summaries and cache lookups.
	 */
	private abstract class BookmarkItem implements HasItemId {
		
		String title, url, folder;
		byte[] iconData;
		
		@Override
		public abstract String getItemId();
	}
}
