package app.auth.srp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static standin.SrpGroup.G;
import static standin.SrpGroup.N;
import static standin.SrpGroup.pad;
import static standin.SrpGroup.unsigned;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The client side of pairing against an SRP-6a server worked out here from the protocol's
 * definitions (the stand-ins' 3072-bit group, generator 5, SHA-1, x = H(salt | H(user ":" code))).
 */
@RunWith(RobolectricTestRunner.class)
public class SrpClientTest {

    private static final String USER = "user";
    private static final String CODE = "123456";

    private final SecureRandom random = new SecureRandom();
    private final byte[] salt = new byte[16];
    private final BigInteger b = new BigInteger(256, random);
    private final BigInteger v;
    private final BigInteger serverKey;

    public SrpClientTest() throws Exception {
        random.nextBytes(salt);
        salt[0] |= 0x10;
        v = G.modPow(new BigInteger(1, sha1(salt, sha1((USER + ":" + CODE).getBytes(StandardCharsets.UTF_8)))), N);
        BigInteger k = new BigInteger(1, sha1(unsigned(N), pad(G)));
        serverKey = k.multiply(v).add(G.modPow(b, N)).mod(N);
    }

    /** Runs the client with this code against the server's offer: {A, M, K} in hex, or nulls. */
    private String[] client(String code, String saltHex, String serverKeyHex) {
        SrpClient client = new SrpClient(USER, code);
        client.setPublicKeys(saltHex, serverKeyHex);
        String[] a = new String[1];
        String[] m = new String[1];
        String[] k = new String[1];
        client.exportCredentials(a, m, k);
        return new String[] {a[0], m[0], k[0]};
    }

    @Test
    public void theRightCodeGivesTheServersSessionKeyAndAProofItAcceptsAndAWrongCodeDoesNot() throws Exception {
        String[] right = client(CODE, hex(salt), serverKey.toString(16));
        BigInteger a = new BigInteger(right[0], 16);
        BigInteger u = new BigInteger(1, sha1(pad(a), unsigned(serverKey)));
        BigInteger s = a.multiply(v.modPow(u, N)).modPow(b, N);
        ByteArrayOutputStream expanded = new ByteArrayOutputStream();
        for (int i = 0; expanded.size() < 40; i++) {
            expanded.write(sha1(unsigned(s), new byte[] {0, 0, 0, (byte) i}));
        }
        byte[] key = Arrays.copyOf(expanded.toByteArray(), 40);
        byte[] hn = sha1(unsigned(N));
        byte[] hg = sha1(unsigned(G));
        for (int i = 0; i < hn.length; i++) {
            hn[i] ^= hg[i];
        }
        byte[] proof = sha1(hn, sha1(USER.getBytes(StandardCharsets.UTF_8)), unsigned(new BigInteger(1, salt)),
                unsigned(a), unsigned(serverKey), key);

        assertEquals(new BigInteger(1, key), new BigInteger(right[2], 16));
        assertEquals(new BigInteger(1, proof), new BigInteger(right[1], 16));
        String[] wrong = client("654321", hex(salt), serverKey.toString(16));
        assertNotEquals(new BigInteger(1, proof), new BigInteger(wrong[1], 16));
    }

    @Test
    public void aServerKeyThatIsZeroModuloThePrimeOrMissingInputsGiveNoCredentials() {
        String[] none = {null, null, null};
        assertArrayEquals(none, client(CODE, hex(salt), N.toString(16)));
        assertArrayEquals(none, client("", hex(salt), serverKey.toString(16)));
        assertArrayEquals(none, client(CODE, "", serverKey.toString(16)));
        assertArrayEquals(none, client(CODE, hex(salt), ""));
    }

    private static String hex(byte[] bytes) {
        return new BigInteger(1, bytes).toString(16);
    }

    private static byte[] sha1(byte[]... parts) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        for (byte[] part : parts) {
            digest.update(part);
        }
        return digest.digest();
    }
}
