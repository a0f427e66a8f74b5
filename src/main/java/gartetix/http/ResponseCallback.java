package gartetix.http;

/**
 * A callback for an HTTP response.
 */
public interface ResponseCallback {
    /**
     * The connection argument is null when the connection was closed, and this instance otherwise,
     * so it can be reused.
     */
    public void onResponse(HttpConnection transfer, HttpResponse response);
    public void onError(HttpConnection transfer, Exception exception);
}
