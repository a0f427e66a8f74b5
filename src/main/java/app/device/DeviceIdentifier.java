/*
 * Splits a digest string into a two-character prefix and the remaining body, and turns that prefix
 * into a short display label: it SHA-1 hashes the prefix and keeps five lowercase hex characters
 * after "iOS ".
 */
package app.device;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceIdentifier {

    private String digest;

    public DeviceIdentifier(final String digest) {
        this.digest = digest;
    }

    /**
     * Writes each byte as two uppercase hex digits, high nibble first. Masking with 0xFF keeps a
     * negative byte such as 0xA7 from sign-extending, so it becomes 167 and gives 'A' then '7'.
     */
    private String toHex(final byte[] array) {
        final char[] charArray = "0123456789ABCDEF".toCharArray();
        final char[] hexChars = new char[array.length * 2];
        int i = 0;
        int pos = 0;
        while (i < array.length) {
            final int value = array[i] & 0xFF;
            hexChars[pos++] = charArray[value >>> 4];
            hexChars[pos++] = charArray[value & 0xF];
            ++i;
        }
        return new String(hexChars);
    }

    public String getBody() {
        return this.digest.substring(2);
    }

    /**
     * Needs a digest of at least two characters, and returns null when no SHA-1 implementation is
     * available.
     */
    public String getLabel() {
        final String substring = this.digest.substring(0, 2);
        MessageDigest instance = null;
        String label = null;
        try {
            instance = MessageDigest.getInstance("SHA-1");
        } catch (final NoSuchAlgorithmException ex) {
        }
        if (instance != null) {
            instance.update(substring.getBytes());
            label = "iOS " + this.toHex(instance.digest()).toLowerCase().substring(0, 5);
        }
        return label;
    }
}
