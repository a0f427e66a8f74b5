package app.migration;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test helper. The chat app's real signing certificates are not available here, so tests sign the
 * chat app's package with this test certificate and this shadow makes it the package's second
 * accepted certificate (the fallback hash); the first accepted hash stays the real one. Use with
 * {@code @Config(instrumentedPackages = "app.migration", shadows = ChatAppCertificate.class)}.
 */
@Implements(WhatsAppTarget.class)
public class ChatAppCertificate {

    public static final byte[] CERTIFICATE =
            "chat app signing certificate (test)".getBytes(StandardCharsets.US_ASCII);

    /** Lowercase hex SHA-256 of the test certificate (its digest has bytes below 0x10). */
    public static String hash() {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(CERTIFICATE))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    @Implementation
    public String getFallbackSignatureHash() {
        return hash();
    }
}
