package app.error;

/**
 * A failure in one step of the secured handshake that follows pairing (for example posting the
 * client information or reading the secured status).
 */
public class HandshakeError extends ProtocolError {

    public HandshakeError(String reason, String step) {
        this(reason, step, null);
    }

    public HandshakeError(String reason, String step, Throwable cause) {
        super("handshake." + step + "." + reason, cause);
    }
}
