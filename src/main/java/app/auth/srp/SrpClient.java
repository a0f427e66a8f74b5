/*
 * Computes the client side of a password-based key exchange over a fixed prime with generator 5.
 * The constructor draws a random 256-bit private value and its public key. setPublicKeys then
 * takes the hex salt and server public key and derives the password hash. exportCredentials
 * computes the shared secret, a 40-byte session key and a SHA-1 proof, and writes them as hex into
 * one-slot arrays. setPublicKeys must succeed before exportCredentials, because the secret reads
 * serverPublicKey and passwordHash. Failures are logged rather than thrown, and the affected
 * fields are reset to null so later steps see the missing state.
 */
package app.auth.srp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import app.logging.Logger;

public class SrpClient {

    /**
     * new BigInteger(String) parses base 10, and the value 5 reads the same in either base.
     */
    private final String generatorHex = "5";
    /**
     * loadPrime strips every whitespace character before parsing base 16, so the spaces between
     * groups carry no meaning.
     */
    private final String primeHex =
        "FFFFFFFF FFFFFFFF C90FDAA2 2168C234 C4C6628B 80DC1CD1 " +
            "29024E088A67CC74 020BBEA6 3B139B22 514A0879 8E3404DD " +
            "EF9519B3 CD3A431B302B0A6D F25F1437 4FE1356D 6D51C245 " +
            "E485B576 625E7EC6 F44C42E9A637ED6B 0BFF5CB6 F406B7ED " +
            "EE386BFB 5A899FA5 AE9F2411 7C4B1FE649286651 ECE45B3D " +
            "C2007CB8 A163BF05 98DA4836 1C55D39A 69163FA8FD24CF5F " +
            "83655D23 DCA3AD96 1C62F356 208552BB 9ED52907 7096966D" +
            "670C354E 4ABC9804 F1746C08 CA18217C 32905E46 2E36CE3B " +
            "E39E772C180E8603 9B2783A2 EC07A28F B5C55DF0 6F4C52C9 " +
            "DE2BCBF6 955817183995497C EA956AE5 15D22618 98FA0510 " +
            "15728E5A 8AAAC42D AD33170D04507A33 A85521AB DF1CBA64 " +
            "ECFB8504 58DBEF0A 8AEA7157 5D060C7DB3970F85 A6E1E4C7 " +
            "ABF5AE8C DB0933D7 1E8C94E0 4A25619D CEE3D226" +
            "1AD2EE6B F12FFA06 D98A0864 D8760273 3EC86A64 521F2B18 " +
            "177B200CBBE11757 7A615D6C 770988C0 BAD946E2 08E24FA0 " +
            "74E5AB31 43DB5BFCE0FD108E 4B82D120 A93AD2CA " +
            "FFFFFFFF FFFFFFFF";

    /**
     * clientPublicKey holds the value parsed from saltString and is used as the salt. It,
     * passwordHash and serverPublicKey are set together in setPublicKeys and cleared together on
     * failure.
     */
    private BigInteger clientPublicKey, passwordHash, serverPublicKey, premasterSecret;
    /**
     * privateValue and publicKey are fixed at construction, with publicKey =
     * generator^privateValue mod prime.
     */
    private BigInteger prime, generator, publicKey, privateValue;
    private byte[] clientProof, sessionKey;
    private String username, password;
    /**
     * padToLength left-pads values to this width: the prime's byte count with no sign byte.
     */
    private int primeByteLength;
    /**
     * This is the session key length in bytes. With 20-byte SHA-1 blocks, 40 takes exactly two
     * blocks.
     */
    private int keyLength = 40;

    /**
     * Order matters here: prime is loaded before publicKey and primeByteLength are computed, and
     * padToLength depends on primeByteLength. Username and password are only checked later, in
     * setPublicKeys.
     */
    public SrpClient(final String username, final  String password) {
        this.username = username;
        this.password = password;
        generator = new BigInteger(generatorHex);
        prime = loadPrime();
        privateValue = generatePrivateValue();
        publicKey = generator.modPow(privateValue, prime);
        byte[] primeBytes = toUnsignedBytes(prime);
        primeByteLength = primeBytes.length;
    }

    /**
     * Writes two lowercase hex digits per byte and pads single digits with 0, so 0x0A becomes "0a"
     * and the output is twice the input length.
     */
    private String toHex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; ++i) {
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                buffer.append('0');
            }
            buffer.append(hex);
        }
        return buffer.toString();
    }

    /**
     * Runs shared secret, then session key, then proof. The first failing step sets the message,
     * and any failure nulls all three results and logs once, so exportCredentials writes nothing.
     */
    private void computeProof() {
        String exceptionMessage = null;
        boolean success = false;

        premasterSecret = computeSharedSecret();
        if (premasterSecret == null) {
            exceptionMessage = "SRPClient could not continue to authenticate the server" +
                " because the client session key is missing.";
        } else {
            sessionKey = deriveSessionKey(premasterSecret, keyLength);
            if (sessionKey == null) {
                exceptionMessage = "SRPClient could not continue to authenticate the server" +
                    " because the shared key is missing.";
            } else {
                byte[] primeHash = hashBigInteger(prime);
                byte[] generatorHash = hashBigInteger(generator);
                int primeHashBytesLength = primeHash.length;
                int generatorHashBytesLength = generatorHash.length;
                // The byte-wise XOR below needs equal lengths, and both digests come from sha1.
                if (primeHashBytesLength != generatorHashBytesLength) {
                    exceptionMessage = "SRPClient could not continue to authenticate the server" +
                        " because hashes from prime and generate are not matched.";
                } else {
                    // H(N) xor H(g)
                    byte[] xorBytes = new byte[generatorHashBytesLength];
                    for (int i = 0; i < generatorHashBytesLength; ++i) {
                        xorBytes[i] = (byte)(primeHash[i] ^ generatorHash[i]);
                    }
                    byte[] usernameBytes = sha1(username.getBytes(StandardCharsets.UTF_8));
                    // These use minimal unsigned bytes and are not padded to primeByteLength.
                    byte[] clientPublicKeyBytes = toUnsignedBytes(clientPublicKey);
                    byte[] publicKeyBytes = toUnsignedBytes(publicKey);
                    byte[] serverPublicKeyBytes = toUnsignedBytes(serverPublicKey);
                    try {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();

                        // The proof hashes, in this order: H(prime) xor H(generator), H(username),
                        // the salt, the client public key, the server public key and the session
                        // key. A verifier must concatenate the same bytes in the same order.
                        stream.write(xorBytes);
                        stream.write(usernameBytes);
                        stream.write(clientPublicKeyBytes);
                        stream.write(publicKeyBytes);
                        stream.write(serverPublicKeyBytes);
                        stream.write(sessionKey);

                        clientProof = sha1(stream.toByteArray());

                        stream.close();
                        success = true;
                    } catch (IOException exception) {
                        exceptionMessage = "SRPClient could not continue to authenticate the server" +
                            " because there was an underlying issue occurred unexpectedly. error="
                            + exception.toString();
                    }
                }
            }
        }
        if (!success) {
            premasterSecret = null;
            sessionKey = null;
            clientProof = null;
            Logger.e("network", exceptionMessage);
        }
    }

    /**
     * Computes (B - k*g^x)^(u*x + a) mod prime. Here B is the server key, k the multiplier, x the
     * password hash, u the scramble and a the private value. Returns null and logs if a key is
     * unset.
     */
    private BigInteger computeSharedSecret() {
        String exceptionMessage = null;
        BigInteger secret = null;
        if (serverPublicKey == null) {
            exceptionMessage = "SRPClient could not continue to authenticate the server" +
                " because the server public key was not configured.";
        } else if (publicKey == null) {
            exceptionMessage = "SRPClient could not continue to authenticate the server" +
                " because the client public key was not configured.";
        } else {
            byte[] serverPublicKeyBytes = toUnsignedBytes(serverPublicKey);
            BigInteger scramble = computeScramble(publicKey, serverPublicKeyBytes);
            BigInteger multiplier = computeMultiplier(prime, generator);
            // passwordHash is non-null here because setPublicKeys sets and clears it together with
            // serverPublicKey.
            BigInteger generatorInside = generator.modPow(passwordHash, prime);
            BigInteger multipliedPublicKey =
                multiplier.multiply(generatorInside).mod(prime);
            // BigInteger.mod never returns a negative result, so a server key smaller than k*g^x
            // still gives a base in [0, prime).
            BigInteger modulusBase = serverPublicKey.subtract(multipliedPublicKey).mod(prime);
            BigInteger exponentBase = scramble.multiply(passwordHash).add(privateValue).mod(prime);
            secret = modulusBase.modPow(exponentBase, prime);
        }
        if (secret == null) {
            Logger.e("network", exceptionMessage);
        }
        return secret;
    }

    /**
     * Computes SHA-1(salt || SHA-1(username:password)) as a positive integer. digest() resets the
     * digester, so the same instance serves the outer hash.
     */
    private BigInteger computePasswordHash(String username, String password, BigInteger salt) {
        String combinedString = username + ":" + password;
        byte[] combinedBytes = combinedString.getBytes();
        byte[] saltBytes = toUnsignedBytes(salt);
        MessageDigest digester = newSha1Digest();
        digester.update(combinedBytes);
        byte[] levelOne = digester.digest();
        digester.update(saltBytes);
        digester.update(levelOne);
        byte[] digest = digester.digest();
        // Signum 1 keeps the value positive even when the digest's top bit is set.
        BigInteger hash = new BigInteger(1, digest);
        return hash;
    }

    /**
     * Returns a uniform value in [0, 2^256) from a fresh SecureRandom.
     */
    private BigInteger generatePrivateValue() {
        int bits = 256;
        SecureRandom random = new SecureRandom();
        BigInteger privateValue = new BigInteger(bits, random);
        return privateValue;
    }

    /**
     * toString(16) drops leading zeros, so an odd-length result gets one leading 0 to keep whole
     * bytes: "abc" becomes "0abc".
     */
    private String publicKeyHex() {
        String hex = publicKey.toString(16);
        if (hex.length() % 2 == 1) {
            hex = "0" + hex;
        }
        return hex;
    }

    /**
     * Hashes the client key left-padded to primeByteLength, followed by the server key's unpadded
     * bytes. The result is the u used in the shared secret.
     */
    private BigInteger computeScramble(BigInteger clientPublicKey, byte[] serverPublicKeyBytes) {
        byte[] clientPublicKeyBytes = padToLength(clientPublicKey);
        MessageDigest digester = newSha1Digest();
        digester.update(clientPublicKeyBytes);
        digester.update(serverPublicKeyBytes);
        byte[] digest = digester.digest();
        BigInteger scramble = new BigInteger(1, digest);
        return scramble;
    }

    /**
     * k = SHA-1(prime || padded generator). With generator 5, the padded form is primeByteLength-1
     * zero bytes followed by 0x05.
     */
    private BigInteger computeMultiplier(BigInteger prime, BigInteger generator) {
        byte[] primeBytes = toUnsignedBytes(prime);
        byte[] generatorBytes = padToLength(generator);
        MessageDigest digester = newSha1Digest();
        digester.update(primeBytes);
        digester.update(generatorBytes);
        byte[] digest = digester.digest();
        BigInteger multiplier = new BigInteger(1, digest);
        return multiplier;
    }

    private BigInteger loadPrime() {
        String value = primeHex;
        value = value.replaceAll("\\s", "");
        BigInteger prime = new BigInteger(value, 16);
        return prime;
    }

    /**
     * Returns null, after logging, when hashInterleaved throws. computeProof treats null as
     * failure.
     */
    private byte[] deriveSessionKey(BigInteger sharedKey, int length) {
        byte[] sessionKey = null;
        try {
            sessionKey = hashInterleaved(sharedKey, length);
        } catch (IOException exception) {
            Logger.e("network", "SRPClient could not continue to authenticate the server" +
                " because the private key was not computed due to an error. error="+ exception.toString());
        }
        return sessionKey;
    }

    /**
     * Logs and returns null when SHA-1 is unavailable. sha1 and hashInterleaved then return null
     * too.
     */
    private MessageDigest newSha1Digest() {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException exception) {
            Logger.e("network", "SRPClient could not continue to authenticate the server" +
                " because the Android device does not support SHA-1.");
        }
        return messageDigest;
    }

    private byte[] hashBigInteger(BigInteger bigInteger) {
        return sha1(toUnsignedBytes(bigInteger));
    }

    private byte[] sha1(byte[] data) {
        MessageDigest digester = newSha1Digest();
        byte[] hash = null;
        if (digester != null) {
            digester.update(data);
            hash = digester.digest();
        }
        return hash;
    }

    // Expands the shared key to length bytes by hashing it with a big-endian counter
    private byte[] hashInterleaved(BigInteger sharedKey, int length) throws IOException {
        byte[] requiredTemp = new byte[4];
        byte[] sharedKeyBytes = toUnsignedBytes(sharedKey);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        MessageDigest digester = newSha1Digest();
        byte[] mixinBytes = null;
        if (digester != null) {
            int count = 0;
            // The loop ends on count, not on i.
            for (int i = 0; count < length; ++i) {
                requiredTemp[0] = (byte)((i >>> 24) & 0xFF);
                requiredTemp[1] = (byte)((i >>> 16) & 0xFF);
                requiredTemp[2] = (byte)((i >>> 8) & 0xFF);
                requiredTemp[3] = (byte)((i >>> 0) & 0xFF);

                digester.update(sharedKeyBytes);
                digester.update(requiredTemp);

                byte[] digest = digester.digest();
                int bytesLateLength = digest.length + count;
                // For length 30, the second block overflows (20+20 > 30). Only its first 10 bytes
                // are written, and count is set to length to end the loop.
                if (bytesLateLength > length) {
                    int displacement = 0;
                    int deviationLength = length - count;
                    buffer.write(digest, displacement, deviationLength);
                    count = length;
                } else {
                    buffer.write(digest);
                    count += digest.length;
                }
            }
            mixinBytes = buffer.toByteArray();
            buffer.close();
        }
        return mixinBytes;
    }

    /**
     * Left-pads with zero bytes to primeByteLength. Values of that length or longer are returned
     * as they are.
     */
    private byte[] padToLength(BigInteger invalue) {
        byte[] abi = toUnsignedBytes(invalue);
        if (abi.length >= primeByteLength) {
            return abi;
        }
        byte[] ret = new byte[primeByteLength];
        int diff = primeByteLength - abi.length;
        System.arraycopy(abi, 0, ret, diff, abi.length);
        return ret;
    }

    /**
     * Strips leading zero bytes, such as the sign byte toByteArray adds: 255 gives {0x00, 0xFF},
     * which becomes {0xFF}. For zero, no byte is non-zero, so the start stays 0 and {0x00} is
     * kept.
     */
    private byte[] toUnsignedBytes(BigInteger invalue) {
        byte[] bytes = invalue.toByteArray();
        int startPosition = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != ((byte)0)) {
                startPosition = i;
                break;
            }
        }
        return Arrays.copyOfRange(bytes, startPosition, bytes.length);
    }

    /**
     * Recomputes the proof on each call, then writes into slot 0 of each array. Arrays that are
     * null or not of length 1 are skipped without a log. If computeProof fails, the arrays stay
     * untouched and an error is logged.
     */
    public void exportCredentials(String[] clientPublicKeyCache, String[] clientProofCache, String[] sessionKeyCache) {
        computeProof();
        if (publicKey != null && sessionKey != null && clientProof != null) {
            if (
                clientPublicKeyCache != null && clientPublicKeyCache.length == 1 &&
                    clientProofCache != null && clientProofCache.length == 1 &&
                    sessionKeyCache != null && sessionKeyCache.length == 1
            ) {
                clientPublicKeyCache[0] = publicKeyHex();
                clientProofCache[0] = toHex(clientProof);
                sessionKeyCache[0] = toHex(sessionKey);
            }
            return;
        }
        Logger.e("network", "SRPClient could not continue to authenticate the server" +
            " because the prerequisite condition is not satisfied.");
    }

    /**
     * Null until exportCredentials succeeds, and null again after a failed call.
     */
    public byte[] getSessionKey() {
        return sessionKey;
    }

    /**
     * Checks inputs in order and accepts only once: any salt, hash or server key already set makes
     * it fail. A malformed hex string makes new BigInteger throw NumberFormatException, which is
     * not caught here.
     */
    public void setPublicKeys(String saltString, String serverPublicKeyString) {
        String exceptionMessage = null;
        boolean success = false;
        if (username == null || username.length() == 0) {
            exceptionMessage = "SRPClient could not continue to authenticate the server" +
                " because username was invalid.";
        } else if (password == null || password.length() == 0) {
            exceptionMessage = "SRPClient could not continue to authenticate the server" +
                " because password was invalid.";
        } else if (saltString == null || saltString.length() == 0) {
            exceptionMessage = "SRPClient could not continue to authenticate the server" +
                " because salt was invalid.";
        } else if (serverPublicKeyString == null || serverPublicKeyString.length() == 0) {
            exceptionMessage = "SRPClient could not continue to authenticate the server" +
                " because server public key was invalid.";
        } else if (clientPublicKey != null || passwordHash != null || serverPublicKey != null) {
            exceptionMessage = "SRPClient could not continue to authenticate the server" +
                " because server public key was already configured.";
        } else {
            clientPublicKey = new BigInteger(saltString, 16);
            passwordHash = computePasswordHash(username, password, clientPublicKey);
            // This message is preset so that a null hash or a rejected server key logs it; only
            // success clears it.
            exceptionMessage = "SRPClient could not continue to authenticate the server" +
                " because there was an underlying issue occurred unexpectedly.";
            if (passwordHash != null) {
                serverPublicKey = new BigInteger(serverPublicKeyString, 16);
                // A server key that is a multiple of prime, including 0, is rejected and the three
                // fields are cleared.
                if (!serverPublicKey.mod(prime).equals(BigInteger.ZERO)) {
                    success = true;
                    exceptionMessage = null;
                }
            }
        }
        if (!success) {
            clientPublicKey = null;
            passwordHash = null;
            serverPublicKey = null;
            Logger.e("network", exceptionMessage);
        }
    }
}
