package app.auth.srp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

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
 * definitions (3072-bit group, generator 5, SHA-1, x = H(salt | H(user ":" code))).
 */
@RunWith(RobolectricTestRunner.class)
public class SrpClientTest {

    private static final BigInteger N = new BigInteger((
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
        + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
        + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
        + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
        + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
        + "15728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7"
        + "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200C"
        + "BBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF"), 16);
    private static final BigInteger G = BigInteger.valueOf(5);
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

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 && bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static byte[] pad(BigInteger value) {
        byte[] bytes = unsigned(value);
        byte[] padded = new byte[unsigned(N).length];
        System.arraycopy(bytes, 0, padded, padded.length - bytes.length, bytes.length);
        return padded;
    }
}
