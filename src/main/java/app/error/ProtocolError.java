package app.error;

/**
 * An error that ends a conversation with the other device. Its string form is a short dotted
 * identifier (for example "authentication.key_mismatch") that is logged and reported to
 * analytics, so it never carries the text of the underlying exception.
 */
public class ProtocolError extends Exception {
    private final String identifier;

    protected ProtocolError(String identifier, Throwable cause) {
        super(identifier, cause);
        this.identifier = identifier;
    }

    @Override
    public String toString() {
        return identifier;
    }
}
