/*
 * Wraps one HttpMessage, created empty at construction, and returns that same instance.
 */
package gartetix.http;

public class HeadersHolder {
    private HttpMessage headers = new HttpMessage();

    public HttpMessage getHeaders() {
        return this.headers;
    }

}
