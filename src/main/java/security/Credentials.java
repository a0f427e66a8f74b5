package security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import app.init.CertificateManager;
import app.logging.Logger;

/**
 * This device's credentials for the legacy transfer: the platform key store holding the key pair
 * and self-signed certificate that CertificateManager generated, the certificate as PEM text for
 * the peer, and the password the key store's key is opened with. The password is made once from
 * random bytes and kept in the app's private preferences.
 */
public class Credentials {
    private static final String KEY_ALIAS = "com.apple.movetoios";
    private static final String PREFERENCES = "credentials";
    private static final String PASSWORD_KEY = "key_password";

    private final Context context;

    public Credentials(Context context) {
        this.context = context;
    }

    /**
     * Returns null when there is no context to keep the password in.
     */
    public byte[] getPassword() {
        if (context == null) {
            return null;
        }

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String stored = preferences.getString(PASSWORD_KEY, null);
        if (stored == null) {
            byte[] random = new byte[24];
            new SecureRandom().nextBytes(random);
            stored = Base64.encodeToString(random, Base64.NO_WRAP);
            preferences.edit().putString(PASSWORD_KEY, stored).commit();
        }
        return stored.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The loaded platform key store, or null when it cannot be opened or holds no key pair yet.
     */
    public KeyStore getKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                Logger.error("security", "no key pair in the key store");
                return null;
            }
            return keyStore;
        } catch (Exception e) {
            Logger.error("security", "could not open the key store. error=" + e);
            return null;
        }
    }

    /**
     * This device's certificate as PEM text bytes, or null when it cannot be read.
     */
    public byte[] getCertificate() {
        String pem = new CertificateManager().getCertificatePem();
        return (pem != null) ? pem.getBytes(StandardCharsets.UTF_8) : null;
    }
}
