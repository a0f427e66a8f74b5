package app.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.logging.Logger;

/**
 * Encrypts and decrypts the certificates exchanged right after pairing with the key both sides
 * derived from the SRP exchange.
 *
 * Format: AES-256-GCM with the key SHA-256(sharedKey); a message is a random 12-byte nonce
 * followed by the ciphertext and its 16-byte tag. A wrong key or altered data fails the tag check,
 * so decrypt returns null instead of garbage.
 */
public class SharedKeyCipher {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int NONCE_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final byte[] sharedKey;

    public SharedKeyCipher(byte[] sharedKey) {
        this.sharedKey = sharedKey;
    }

    /**
     * Returns nonce || ciphertext || tag, or null when there is no key or no data.
     */
    public byte[] encrypt(byte[] plaintext) {
        if (plaintext == null) {
            return null;
        }

        try {
            byte[] nonce = new byte[NONCE_LENGTH];
            new SecureRandom().nextBytes(nonce);

            Cipher cipher = newCipher(Cipher.ENCRYPT_MODE, nonce);
            if (cipher == null) {
                return null;
            }

            byte[] sealed = cipher.doFinal(plaintext);
            byte[] message = new byte[NONCE_LENGTH + sealed.length];
            System.arraycopy(nonce, 0, message, 0, NONCE_LENGTH);
            System.arraycopy(sealed, 0, message, NONCE_LENGTH, sealed.length);
            return message;
        } catch (GeneralSecurityException | RuntimeException e) {
            Logger.error("security", "could not encrypt with the shared key. error=" + e);
            return null;
        }
    }

    /**
     * Returns the plaintext, or null when there is no key, the message is too short, or the tag
     * does not match (wrong key or altered data).
     */
    public byte[] decrypt(byte[] message) {
        if (message == null || message.length < NONCE_LENGTH + TAG_BITS / 8) {
            return null;
        }

        try {
            byte[] nonce = Arrays.copyOfRange(message, 0, NONCE_LENGTH);

            Cipher cipher = newCipher(Cipher.DECRYPT_MODE, nonce);
            if (cipher == null) {
                return null;
            }

            return cipher.doFinal(message, NONCE_LENGTH, message.length - NONCE_LENGTH);
        } catch (GeneralSecurityException | RuntimeException e) {
            Logger.error("security", "could not decrypt with the shared key. error=" + e);
            return null;
        }
    }

    private Cipher newCipher(int mode, byte[] nonce) throws GeneralSecurityException {
        if (sharedKey == null || sharedKey.length == 0) {
            return null;
        }

        byte[] key = MessageDigest.getInstance("SHA-256").digest(sharedKey);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        return cipher;
    }
}
