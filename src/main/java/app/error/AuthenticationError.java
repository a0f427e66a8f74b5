package app.error;

/**
 * A failure while pairing with the code: the SRP exchange or the certificate exchange.
 */
public class AuthenticationError extends ProtocolError {

    public AuthenticationError(String reason) {
        this(reason, null);
    }

    public AuthenticationError(String reason, Throwable cause) {
        super("authentication." + reason, cause);
    }
}
