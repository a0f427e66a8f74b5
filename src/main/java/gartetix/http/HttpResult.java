package gartetix.http;

/**
 * A result object belongs to an executed transfer request.
 */
public class HttpResult {
    private final HttpResponse response;
    private final Exception exception;
    public HttpResult(HttpResponse response, Exception exception) {
        this.response = response;
        this.exception = exception;
    }
    public Exception getException() { return this.exception; }
    public HttpResponse getResponse() { return this.response; }
}
