package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The certificate exchange's cipher: what one side seals only the same session key opens. */
@RunWith(RobolectricTestRunner.class)
public class SharedKeyCipherTest {

    private static final byte[] KEY = "forty bytes of an SRP session key ......".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] CERTIFICATE = "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n"
            .getBytes(StandardCharsets.US_ASCII);

    @Test
    public void theSameKeyOpensWhatItSealedWithAFreshNonceEachTime() {
        byte[] first = new SharedKeyCipher(KEY).encrypt(CERTIFICATE);
        byte[] second = new SharedKeyCipher(KEY).encrypt(CERTIFICATE);

        assertFalse(Arrays.equals(first, second));
        assertArrayEquals(CERTIFICATE, new SharedKeyCipher(KEY.clone()).decrypt(first));
        assertArrayEquals(CERTIFICATE, new SharedKeyCipher(KEY).decrypt(second));
    }

    @Test
    public void anotherKeyAlteredOrShortDataAndAMissingKeyGiveNull() {
        byte[] sealed = new SharedKeyCipher(KEY).encrypt(CERTIFICATE);
        byte[] otherKey = KEY.clone();
        otherKey[0] ^= 1;
        byte[] altered = sealed.clone();
        altered[altered.length / 2] ^= 1;

        assertNull(new SharedKeyCipher(otherKey).decrypt(sealed));
        assertNull(new SharedKeyCipher(KEY).decrypt(altered));
        assertNull(new SharedKeyCipher(KEY).decrypt(Arrays.copyOf(sealed, 27)));
        assertNull(new SharedKeyCipher(null).encrypt(CERTIFICATE));
    }
}
