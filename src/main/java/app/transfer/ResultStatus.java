package app.transfer;

/**
 * Where the fetch of one item stands: which account and item, its status code and its progress in
 * percent.
 */
public class ResultStatus {

    public enum StatusCode {
        SUCCESS
    }

    private final String accountId;
    private final String itemId;
    private final StatusCode statusCode;
    private final int progress;

    public ResultStatus(String accountId, String itemId, StatusCode statusCode, int progress) {
        this.accountId = accountId;
        this.itemId = itemId;
        this.statusCode = statusCode;
        this.progress = progress;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getItemId() {
        return itemId;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public int getProgress() {
        return progress;
    }
}
