/*
 * Defines the contract each data-type command implements: a root listing, summaries per account, a
 * full fetch of one item, a per-item result and a count. ItemSummary carries a status code, the
 * items and an optional content type; FetchResult pairs a status with a ResultStatus.
 */
package app.transfer;

public interface ItemProvider {

	static class FetchResult {
		private final int status;
		private final ResultStatus payload;

		public FetchResult(int status, ResultStatus payload) {
			this.status = status;
			this.payload = payload;
		}

		/**
		 * Status 0 paired with a SUCCESS ResultStatus carrying 100.
		 */
		public static FetchResult createSuccess(final String accountId, final String itemId) {
			return new FetchResult(
				0, 
				new ResultStatus(accountId, itemId, ResultStatus.StatusCode.SUCCESS, 100));
		}

		public int getStatus() { return status; }
		
		public ResultStatus getPayload() { return payload; }
	}

	static class ItemSummary {
		int status;
		String contentType = null;
		String url = null;
		DataItem[] items = null;

		/**
		 * Used for error statuses; the empty array keeps items non-null.
		 */
		ItemSummary(int status) {
			this.status = status;
			items = new DataItem[0];
		}
		
		ItemSummary(int status, DataItem item) {
			this.status = status;
			items = new DataItem[1];
			items[0] = item;
		}
		
		/**
		 * Stores the caller's array reference itself, not a copy.
		 */
		ItemSummary(int status, DataItem[] items) {
			this.status = status;
			this.items = items;
		}

		public String getUrl() { return url; }

		public String getContentType() { return contentType; }

		void setContentType(final String contentType) { this.contentType = contentType; }
	}

	ItemProvider.ItemSummary getItemSummaries(final String accountId);

	ItemProvider.ItemSummary getRootSummaries();

	ItemProvider.FetchResult getItemResult(final String accountId, final String itemId);

	ItemProvider.ItemSummary getFullItem(final String accountId, final String itemId);

	long getCount();

}
