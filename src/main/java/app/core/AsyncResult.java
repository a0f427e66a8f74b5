/*
 * Pairs an untyped payload with an AuthStatus; both are set once in the constructor and never
 * changed.
 */
package app.core;

public class AsyncResult {
    private Object payload;
    private AuthStatus status;

    public AsyncResult(Object val, AuthStatus err) {
        this.payload = val;
        this.status = err;
    }

    public AuthStatus getStatus() {
        return this.status;
    }

    public Object getPayload() {
        return this.payload;
    }
}
