/*
 * Runs the client side of an SRP password exchange, then signs messages with the shared key. init
 * fixes g = 5 and the built-in prime N, draws the secret a and computes A = g^a mod N.
 * setServerSalt derives x and the verifier, and setServerKey stores the server's B; both need init
 * first, but their order between them does not matter. getClientProofData then lazily computes S,
 * the 40-byte key K and the proof M, and keeps them in fields. checkServerProof compares the
 * server's proof with H(A|M|K), and computeHmacHex signs with K. Most steps report failure by
 * returning false or null.
 */
package app.network;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import app.logging.Logger;

public class SrpAuthenticator {

    /**
     * Uppercase digits, so toHex output is uppercase; checkServerProof uppercases the server's
     * text to match it.
     */
    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] inputData) {
        char[] chars = new char[2 * inputData.length];
        for (int i = 0; i < inputData.length; i++) {
            // Masking turns the signed byte into 0..255, so the shift never brings in sign bits.
            int value = inputData[i] & 0xFF;
            // The high nibble comes first. Byte 0xA3 masks to 163; 163 >>> 4 = 10 gives 'A', and
            // 163 & 0x0F = 3 gives '3', so the output is "A3".
            chars[2 * i]     = hexDigits[value >>> 4];
            chars[2 * i + 1] = hexDigits[value & 0x0F];
        }
        return new String(chars);
    }

    // HMAC
    private static byte[] hmacSha256(byte[] msg, byte[] key) {
        // Builds HMAC by hand over a 64-byte block. Keys longer than 64 bytes are first replaced
        // by their SHA-256. Shorter keys are in effect zero-padded, because pad bytes past the key
        // length keep 0x36 and 0x5C. Any failure, including a null key, returns null.
        Logger.debug("EMSRPAuthenticator", ">> computeHMAC2");
        byte[] ret = null;
        try {
            final int BLOCK_LENGTH = 64;
            byte[] iPad = new byte[BLOCK_LENGTH];
            byte[] oPad = new byte[BLOCK_LENGTH];
            
            Arrays.fill(iPad, (byte)0x36);
            Arrays.fill(oPad, (byte)0x5C);
            
            if (key.length > BLOCK_LENGTH) {
                Logger.debug("EMSRPAuthenticator", "computeHMAC2, Reducing Key Length");
                key = sha256(key);
            }
            
            for (int i = 0; i < key.length; i++) {
                iPad[i] = (byte)(iPad[i] ^ key[i]);
                oPad[i] = (byte)(oPad[i] ^ key[i]);
            }
            
            MessageDigest digest = newSha256Digest();
            digest.update(iPad);
            digest.update(msg);
            // digest() resets the instance, so the same object then computes the outer hash over
            // oPad and the inner result.
            byte[] innerDigest = digest.digest();
            String strInnerDigest = toHex(innerDigest);
            Logger.debug("EMSRPAuthenticator", "computeHMAC, iPad+Message Hash: " + strInnerDigest);
            
            digest.update(oPad);
            digest.update(innerDigest);
            ret = digest.digest();
        } catch (Exception e) {
            Logger.error("EMSRPAuthenticator", "computeHMAC2, Exception: " + e);
            ret = null;
        }
        Logger.debug("EMSRPAuthenticator", "<< computeHMAC2");
        return ret;
    }

    /**
     * These are the credentials stored by init; they feed x in setServerSalt and H(username) in
     * the proof.
     */
    private String username;
    private String password;
    
    /**
     * N and g come from init. The salt is stored once, by setServerSalt, and only after the
     * verifier has been computed.
     */
    private BigInteger modulus;
    private BigInteger salt;
    private BigInteger generator;
    
    /**
     * These are a, x, v, A and B in SRP terms. a and A come from init, x and v from setServerSalt,
     * and B from setServerKey.
     */
    private BigInteger clientSecret;
    private BigInteger passwordEntry;
    private BigInteger verifier;
    private BigInteger clientPublicKey;
    private BigInteger serverPublicKey;
    
    /**
     * S, the derived key K and the proof M are each created on demand along the proof path and
     * then reused. modulusByteLength stays -1 until init sets it.
     */
    private BigInteger sessionKey;
    private byte[]     privateKey;
    private byte[]     clientProof = null; 
    
    // Not specified in SRP spec - cache modulus length as we need it a lot
    private int modulusByteLength = -1;
        
    /**
     * 
     * @return true if all BigIntegers calculated OK
     */
    public boolean init(String user, String pass) {
        // Must run before the other public methods, since all of them read N, g or A. If N cannot
        // be built, modPow on the null modulus throws and false is returned.
        boolean ret = false;
        try {
            username = user;
            password = pass;
            // g is fixed at 5; with N it defines the group for every later modPow.
            generator = new BigInteger("5");
            modulus = getPrime();
            
            clientSecret = generateRandomSecret();
            // A = g^a mod N. It is returned by getClientPublicKeyHex and hashed into u, M and the
            // expected server proof.
            clientPublicKey = generator.modPow(clientSecret, modulus);

            // The trimmed length is the width that padNumber pads A, B and g to before they are
            // hashed.
            byte[] trimmedModulus = trimNumber(modulus);
            
            // Cache modulus byte-length for calculation
            modulusByteLength = trimmedModulus.length;
            
            ret = true;
        } catch (Exception e) {
            Logger.error("EMSRPAuthenticator", "init, Exception: " + e);
            ret = false;
        }
        return ret;
    }

    /**
     * 
     * @param keyHex - The B value from the server, in hex digits
     * @return true if the key was OK
     */
    public boolean setServerKey(String keyHex) {
        // Verify serverKey is OK    
        Logger.debug("EMSRPAuthenticator", ">> setServerKey, Key: " + keyHex);
        // Parses B as hexadecimal and rejects it when B mod N is zero. A parse failure clears B. A
        // zero residue still leaves the parsed B stored but returns false. A null modulus, before
        // init, makes mod throw and gives false.
        boolean ret = false;
        try {
            serverPublicKey = new BigInteger(keyHex, 16);
            BigInteger mod = serverPublicKey.mod(modulus);
            ret = !BigInteger.ZERO.equals(mod);
            Logger.debug("EMSRPAuthenticator", "setServerKey, Value B: " + serverPublicKey.toString(16));        
        } catch (Exception e) {
            serverPublicKey = null;
            Logger.error("EMSRPAuthenticator", "setServerKey, Exception: " + e);
            ret = false;
        }
        
        // At this point we can calculate S as it is the only remaining missing value 
        
        return ret;
    }
    
    /**
     * 
     * @param strSalt
     * @return true if the components for the password-entry could be calculated
     */
    public boolean setServerSalt(String strSalt) {
        // One-shot: once a salt is stored, later calls return false. The salt is parsed as hex,
        // then x = H(salt | H(user:pass)) and v = g^x mod N are computed. Because the salt is
        // stored only after v succeeds, a failed call leaves the object ready for another try.
        Logger.debug("EMSRPAuthenticator", ">> setServerSalt, Salt: " + strSalt);
        if (salt != null) {
            Logger.error("EMSRPAuthenticator", "<< setServerSalt, Salt has already been set");
            return false;
        }        
        if (verifier != null) {
            Logger.error("EMSRPAuthenticator", "<< setServerSalt, Verifier has already been calculated");
            return false;
        }
        
        boolean ret = false;        
        
        BigInteger serverSalt = null;
        try {
            serverSalt = new BigInteger(strSalt, 16);
            ret = true;
        } catch (Exception e) {
            Logger.error("EMSRPAuthenticator", "setServerSalt, Salt Exception: " + e);
            ret = false;
        }
        if (!ret) {
            return false;
        }
        
        BigInteger generator = this.generator;
        BigInteger modulus = this.modulus;

        verifier = null;
        passwordEntry = computePasswordEntry(username, password, serverSalt);
        if (passwordEntry == null) {
            // Can't do this calculation
            Logger.error("EMSRPAuthenticator", "setServerSalt, Could not get password entry");
            return false;
        }
        
        try {
            verifier = generator.modPow(passwordEntry, modulus);
            salt     = serverSalt;
            Logger.debug("EMSRPAuthenticator", "setServerSalt, =======> Verifier V = (g^x % N) computed");
        } catch (Exception e) {
            passwordEntry = null;
            verifier      = null;
            Logger.error("EMSRPAuthenticator", "setServerSalt, Exception: " + e);
            ret = false;
        }
        
        return ret;
    }

    /**
     * Computes S = (B - k * g^x)^(a + u * x) mod N, with k = H(N | PAD(g)) and u = H(PAD(A) |
     * PAD(B)). It needs init, setServerKey and setServerSalt first. Without the salt, x is null,
     * the multiply throws, and the catch clears S and returns false.
     */
    public boolean createClientSessionKey() {
        Logger.debug("EMSRPAuthenticator", ">> createClientSessionKey");
        BigInteger a = clientSecret;
        BigInteger A = clientPublicKey;
        BigInteger B = serverPublicKey;
        if (B == null) {
            Logger.error("EMSRPAuthenticator", "<< createClientSessionKey, No Server Key(B) Set");
            return false;
        }

        boolean ret = false;
        try {
            final BigInteger N = modulus;
            final BigInteger g = generator;
            
            final BigInteger u = computeJointKeyU(A, B);
          
            BigInteger mod1 = computeLittleK(N, g).multiply(g.modPow(passwordEntry, N)).mod(N);
            // BigInteger.mod is never negative, so a B smaller than the subtracted term wraps into
            // [0, N). With N = 23, B = 3 and mod1 = 10, the result is -7 mod 23 = 16.
            BigInteger mantissa = B.subtract(mod1).mod(N);
            Logger.debug("EMSRPAuthenticator", "createClientSessionKey, mantissa = [(B - k * g^x % N) % N]: " + mantissa.toString(16));
            
            BigInteger exp = u.multiply(passwordEntry).add(a).mod(N);
            Logger.debug("EMSRPAuthenticator", "createClientSessionKey, exp = ([a + (u * x) % N] % N): " + exp.toString(16));
            
            // s = (mantissa ^ exp % N)
            sessionKey = mantissa.modPow(exp, N);
            ret = true;
        } catch (Exception e) {
            sessionKey = null;
            Logger.error("EMSRPAuthenticator", "createClientSessionKey, Exception: " + e);
        }      
        Logger.debug("EMSRPAuthenticator", "<< createClientSessionKey, Success: " + ret);
        return ret;
    }
    
    public String getClientPublicKeyHex() {
        // Pad the key with a '0' so that the field is in bytes and not in nibbles.
        String field_location = clientPublicKey.toString(16);
        // toString(16) gives lowercase digits with no leading zeros, so A = 0xABC gives "abc",
        // which becomes "0abc". It throws if init has not set A.
        boolean length_is_odd = (field_location.length() % 2 ==1);
        if (length_is_odd) {
            field_location = "0"+field_location;
        }
        return field_location;
    }
    
    public String getClientProofData() {
        Logger.debug("EMSRPAuthenticator", ">> getClientProofData");
        
        // Ensure we have a client proof
        if (clientProof == null) {
            // S, K and M are built on first use. After that the cached M is returned, so a later
            // setServerKey does not change it.
            createClientProof();
        }
        if (clientProof == null) {
            Logger.error("EMSRPAuthenticator", "<< getClientProofData, Could not create client proof");
            return null;
        }
        

        String strProof = null;
        try {
            // M is a 20-byte SHA-1 result, so the string is 40 uppercase hex digits.
            strProof = toHex(clientProof);
            Logger.debug("EMSRPAuthenticator", "getClientProofData, Proof: " + strProof);
        } catch (Exception e) {
            strProof = null;
            Logger.error("EMSRPAuthenticator", "getClientProofData, Exception: " + e);
        }
        return strProof;
    }
    
    private boolean createClientProof() {
        Logger.debug("EMSRPAuthenticator", ">> createClientProof");
        // Derives K from S, then M = SHA1((H(N) xor H(g)) | H(username) | salt | A | B | K).
        // Numbers enter as trimmed big-endian bytes, not padded to N's width. On any failure M
        // stays null and false is returned.
        boolean ret = false;
            
        if (username == null || password == null || salt == null) {
            Logger.error("EMSRPAuthenticator", "<< createClientProof, No or incomplete user credentials stored");
            return false;
        }        
        
        // sessionKey will have been calculated if not already set
        if (sessionKey == null) {
            createClientSessionKey();
        }
        if (sessionKey == null) {
            Logger.error("EMSRPAuthenticator", "<< createClientProof, Client Session Key (S) could not be calculated");
            return false;
        }
        
        // Our SRP variables - Modulus, Generator, Server Key, Server Salt, Session Key, Private Key, Client Key, Client Proof            
        try {
            // Compute the private Key from S
            final int hashLength = 40;
            // The 40 bytes are two full 20-byte SHA-1 blocks from computePrivateKey.
            privateKey = computePrivateKey(sessionKey, hashLength);
            if (privateKey == null) {
                throw new NullPointerException("privateKey");
            }
            Logger.debug("EMSRPAuthenticator", "createClientProof, =======>  Private Key K computed");
                
            // Compute client proof
            // M = H(H(N) xor H(g), H(username), salt, A, B, K)

            // H(N) xor H(g)
            byte[] hashN = hashNumber(modulus);
            byte[] hashG = hashNumber(generator);
            // Both hashes come from sha1, so they match in length whenever both succeed. A null
            // hash throws when .length is read, and the catch below handles it.
            if (hashN.length != hashG.length) {
                // Cannot proceed unless H(N) and H(g) are the same length
                Logger.error("EMSRPAuthenticator", "<< createClientProof, Hashes of N and G are different lengths, N: " + hashN.length + ", G: " + hashG.length);
                return false;
            }
            final int len = hashN.length;
            byte[] xorNg = new byte[len];
            for (int i = 0; i < len; i++) {
                xorNg[i] = (byte) (hashN[i] ^ hashG[i]);
            }
            Logger.debug("EMSRPAuthenticator", "createClientProof, H(N) xor H(G): " + toHex(xorNg));
                        
            // hash of username
            byte[] hashUsername = sha1(username.getBytes(StandardCharsets.UTF_8));
            Logger.debug("EMSRPAuthenticator", "createClientProof, H(Username): " + toHex(hashUsername));
            
            // H(N) xor H(g) | H(username) | salt | A | B | K
            // Concatenate of byte-arrays
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The field order and the trimming decide the bytes hashed; changing either changes M.
            bos.write(xorNg);
            bos.write(hashUsername);
            bos.write(trimNumber(salt));
            bos.write(trimNumber(clientPublicKey));
            bos.write(trimNumber(serverPublicKey));
            bos.write(privateKey);
            
            byte[] msg = bos.toByteArray();
            clientProof = sha1(msg);
            Logger.debug("EMSRPAuthenticator", "createClientProof, =======> Client Proof M: " + toHex(clientProof));
            ret = true;
        } catch (Exception e) {
            clientProof = null;
            Logger.error("EMSRPAuthenticator", "createClientProof, Exception: " + e);
        }
        Logger.debug("EMSRPAuthenticator", "<< createClientProof, Success: " + ret);
        return ret;
    }
    
    private BigInteger computeJointKeyU(BigInteger Aval, BigInteger Bval) {
        Logger.debug("EMSRPAuthenticator", ">> getJointKeyU");
        // Both keys are left-padded to N's byte width before hashing. The SHA-1 result is read as
        // an unsigned number u.
        byte[] AArr = padNumber(Aval);
        byte[] BArr = padNumber(Bval);
                 
        final MessageDigest digest = newSha1Digest();
        digest.update(AArr);
        digest.update(BArr);
        byte[] hash = digest.digest();
        BigInteger ret = new BigInteger(1, hash);
        Logger.debug("EMSRPAuthenticator", "<< getJointKeyU, U = H(A|B): " + ret.toString(16));
        return ret;
    }

    private BigInteger computeLittleK(BigInteger n, BigInteger g) {        
        // N is hashed trimmed, but g is padded to N's width. So g = 5 becomes modulusByteLength
        // bytes that are all zero except a final 0x05.
        byte[] N = trimNumber(n); // no padding 
        byte[] g_ = padNumber(g); // padding needed

        final MessageDigest digest = newSha1Digest();
        digest.update(N);
        digest.update(g_);
        byte[] hash = digest.digest();
        BigInteger ret = new BigInteger(1, hash);
        Logger.debug("EMSRPAuthenticator", "getLittleK, (little) k = [H(N,g)]: " + ret.toString(16));
        return ret;
    }
    
    /**
     * @param strUser, the username
     * @param strPass, the password
     * @param salt, the salt
     * @return the calculated entry to the password-file, null if anything failed
     */
    private BigInteger computePasswordEntry(String strUser, String strPass, BigInteger salt) {
        Logger.debug("EMSRPAuthenticator", ">> getPasswordEntry, Salt: " + salt.toString(16));
        
        // Salt without leading zero bytes
        byte[] bytSalt = trimNumber(salt);
        
        // x = SHA(salt | SHA(user | ":" | pass)))
        BigInteger ret = null;
        String userpass = strUser + ":" + strPass;
        try {
            final MessageDigest digest = newSha1Digest();
            // The username and password bytes use the platform default charset here, while the
            // proof hashes the username as UTF-8.
            digest.update(userpass.getBytes());
            byte[] resultHash = digest.digest();
            Logger.debug("EMSRPAuthenticator", "getPasswordEntry, User/Pass SHA computed");
            // digest() reset the instance, so this second round hashes only the salt and the inner
            // hash.
            digest.update(bytSalt);
            digest.update(resultHash);
            resultHash  = digest.digest();
            Logger.debug("EMSRPAuthenticator", "getPasswordEntry, Entry SHA computed");

            // Password entry is interpreted as an unsigned 160bit value in big-endian order
            ret = new BigInteger(1 /*signum*/, resultHash);
            Logger.debug("EMSRPAuthenticator", "getPasswordEntry, =======> Password Entry X = H(salt|H(U|:|P) computed");
        } catch (Exception e) {
            ret = null;
            Logger.error("EMSRPAuthenticator", "getPasswordEntry, Exception: " + e);
        }
        return ret;
    }

    private byte[] computePrivateKey(final BigInteger s, final int hashLength) {
        Logger.debug("EMSRPAuthenticator", ">> getPrivateKey");
        byte[] k_Mem = null;
        
        // K is built from SHA1(S | counter) blocks, with a 4-byte big-endian counter,
        // until hashLength bytes have been produced

        try {
            final byte[] s_ = trimNumber(s);  // no padding             
            final int seed_length = 4;
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] seed = new byte[seed_length]; 
            MessageDigest hash = newSha1Digest();
                        
            int total_gen_k_length = 0;
            int i = 0;
            // SHA-1 blocks are 20 bytes. With hashLength 40, counter 0 adds 20 bytes, counter 1
            // adds 20 more and the loop stops. With 50, counter 2 would add only the first 10
            // bytes of its block.
            while (total_gen_k_length < hashLength) {
                seed[0] = (byte) ((i >>> 24) & 0xFF);
                seed[1] = (byte) ((i >>> 16) & 0xFF);
                seed[2] = (byte) ((i >>> 8) & 0xFF);
                seed[3] = (byte) (i & 0xFF);                            
                hash.update(s_);
                hash.update(seed);
    
                byte[] generated_k = hash.digest();
                int generated_k_length = generated_k.length;

                if ((generated_k_length + total_gen_k_length) > hashLength) {
                    bos.write(generated_k, 0, hashLength - total_gen_k_length);
                    total_gen_k_length = hashLength;
                } else {
                    total_gen_k_length = total_gen_k_length + generated_k_length;
                    bos.write(generated_k);
                }
                i++;
            }                                

            k_Mem = bos.toByteArray();
            bos.close();                    
            Logger.debug("EMSRPAuthenticator", "getPrivateKey, Key computed");
        } catch (Exception e1) {
            Logger.error("EMSRPAuthenticator", "getPrivateKey, Exception: " + e1);
            k_Mem = null;
        }
        
        if (k_Mem != null) {
            // null is returned unless exactly hashLength bytes were produced.
            if (k_Mem.length != hashLength) {
                Logger.error("EMSRPAuthenticator", "getPrivateKey, Computed Private Key has wrong length: " + k_Mem.length);
                k_Mem = null;
            }
        }

        Logger.debug("EMSRPAuthenticator", "<< getPrivateKey");
        return k_Mem;
    }
    
    /**
     * @return the 3072-bit SRP prime N, or null if it could not be parsed
     */
    private BigInteger getPrime() {
        BigInteger ret = null;
        try {
            String sPrime = 
                "FFFFFFFF FFFFFFFF C90FDAA2 2168C234 C4C6628B 80DC1CD1 29024E08" +
                "8A67CC74 020BBEA6 3B139B22 514A0879 8E3404DD EF9519B3 CD3A431B" +
                "302B0A6D F25F1437 4FE1356D 6D51C245 E485B576 625E7EC6 F44C42E9" +
                "A637ED6B 0BFF5CB6 F406B7ED EE386BFB 5A899FA5 AE9F2411 7C4B1FE6" +
                "49286651 ECE45B3D C2007CB8 A163BF05 98DA4836 1C55D39A 69163FA8" +
                "FD24CF5F 83655D23 DCA3AD96 1C62F356 208552BB 9ED52907 7096966D" +
                "670C354E 4ABC9804 F1746C08 CA18217C 32905E46 2E36CE3B E39E772C" +
                "180E8603 9B2783A2 EC07A28F B5C55DF0 6F4C52C9 DE2BCBF6 95581718" +
                "3995497C EA956AE5 15D22618 98FA0510 15728E5A 8AAAC42D AD33170D" +
                "04507A33 A85521AB DF1CBA64 ECFB8504 58DBEF0A 8AEA7157 5D060C7D" +
                "B3970F85 A6E1E4C7 ABF5AE8C DB0933D7 1E8C94E0 4A25619D CEE3D226" +
                "1AD2EE6B F12FFA06 D98A0864 D8760273 3EC86A64 521F2B18 177B200C" +
                "BBE11757 7A615D6C 770988C0 BAD946E2 08E24FA0 74E5AB31 43DB5BFC" +
                "E0FD108E 4B82D120 A93AD2CA FFFFFFFF FFFFFFFF";
            
            // The spaces are only for layout; the \s regex strips them before the digits are
            // parsed as base 16.
            sPrime = sPrime.replaceAll("\\s", "");
            ret = new BigInteger(sPrime, 16);
        } catch (Exception e) {
            ret = null;
            Logger.error("EMSRPAuthenticator", "getSRPPrime, Exception: " + e);
        }
        return ret;
    }
   
    /**
     * @brief Returns the SHA hash of the given data
     * 
     * @param data The data to hash
     * @return sha1 of data
     */
    private static byte[] sha1(byte[] data) { 
        // Each call takes a fresh digest. Any failure, including SHA-1 being unavailable, gives
        // null rather than an exception.
        byte[] ret = null;
        MessageDigest digest = newSha1Digest();
        if (digest == null) {
            Logger.error("EMSRPAuthenticator", "hashData, Could not create message digest");
            return ret;
        }

        try {
            digest.update(data);
            ret = digest.digest();
        } catch (Exception e) {
            Logger.error("EMSRPAuthenticator", "hashData, Exception: " + e);
            ret = null;
        }
        
        return ret;
    }

    private static byte[] sha256(byte[] data) {
        // Same as sha1 but with SHA-256. Only hmacSha256 calls it, to shrink keys longer than 64
        // bytes.
        byte[] ret = null;
        MessageDigest digest = newSha256Digest();
        if (digest == null) {
            Logger.error("EMSRPAuthenticator", "hashData256, Could not create message digest");
            return ret;
        }

        try {
            digest.update(data);
            ret = digest.digest();
        } catch (Exception e) {
            Logger.error("EMSRPAuthenticator", "hashData256, Exception: " + e);
            ret = null;
        }

        return ret;
    }
    
    private byte[] hashNumber(BigInteger theNumber) {
        // SHA-1 of the number's trimmed bytes; used for H(N) and H(g) in the proof.
        byte[] ret = null;
        try {
            byte[] bytes = trimNumber(theNumber);
            ret = sha1(bytes);
        } catch (Exception e) {
            Logger.error("EMSRPAuthenticator", "hashNumber, Exception: " + e);
            ret = null;
        }
        return ret;
    }
    
    /**
     * @return A new SHA1 message digest, or null if could not create it
     */
    private static MessageDigest newSha1Digest() {
        MessageDigest ret = null;
        String hashFunction = "SHA-1";
        try {
            // getInstance returns a new object on each call, so no digest state is shared between
            // hashing steps.
            ret = MessageDigest.getInstance(hashFunction);
        } catch (Exception e) {
            ret = null;
            Logger.error("EMSRPAuthenticator", "makeMessageDigest, Exception: " + e);
        }
        return ret;
    }

    /**
     * @return A new SHA256 message digest, or null if could not create it
     */
    private static MessageDigest newSha256Digest() {
        // This is the SHA-256 counterpart, used by sha256 and hmacSha256.
        MessageDigest ret = null;
        String hashFunction = "SHA-256";
        try {
            ret = MessageDigest.getInstance(hashFunction);
        } catch (Exception e) {
            ret = null;
            Logger.error("EMSRPAuthenticator", "makeMessageDigest256, Exception: " + e);
        }
        return ret;
    }

    /**
     * @return A random positive >= 0 BigInteger
     */
    private BigInteger generateRandomSecret() {
        SecureRandom rand = new SecureRandom();
        // Random number with 256 bits
        final int numBits = 256;
        // With a bit count of 256, the value is uniform over 0 to 2^256 - 1 and never negative.
        return new BigInteger(numBits, rand);
    }

    // Padding needed on certain operations
    private byte[] padNumber(BigInteger theNumber) {
        // Strip off any initial zeros
        byte[] bytes = trimNumber(theNumber);
        
        // Left-pads with zero bytes to N's byte width: with a width of 4, bytes 01 02 become 00 00
        // 01 02. Values that are already that wide or wider are returned unchanged. Before init
        // the width is -1, so nothing is padded.
        int byteLength = bytes.length;
        if (byteLength >= modulusByteLength) {
            return bytes;
        }
        
        byte[] padded = new byte[modulusByteLength];
        System.arraycopy(bytes, 0, padded, modulusByteLength - bytes.length, bytes.length);
        return padded;
    }

    private byte[] recreateServerProof() {
        Logger.debug("EMSRPAuthenticator", ">> recreateServerProof");
        // Rebuilds the proof expected from the server, SHA1(A | M | K), with A trimmed. It needs M
        // and K, so the client proof must already exist.
        if (clientPublicKey == null) {
            Logger.error("EMSRPAuthenticator", "<< recreateServerProof, No client Key set");
            return null;
        }
        if (clientProof == null) {
            Logger.error("EMSRPAuthenticator", "<< recreateServerProof, No client proof set");
            return null;
        }
        if (privateKey == null) {
            Logger.error("EMSRPAuthenticator", "<< recreateServerProof, No Private Key set");
            return null;
        }
            
        byte[] ret = null;
        try {
            // H(A | M | K)
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(trimNumber(clientPublicKey));
            bos.write(clientProof);
            bos.write(privateKey);
            
            byte[] resultHash = sha1(bos.toByteArray());
            ret = resultHash;
            Logger.debug("EMSRPAuthenticator", "recreateServerProof, =======> H(A|M|K): " + SrpAuthenticator.toHex(resultHash));
        } catch (Exception e) {
            Logger.error("EMSRPAuthenticator", "recreateServerProof, Exception: " + e);
        }
        Logger.debug("EMSRPAuthenticator", "<< recreateServerProof");
        return ret;
    }

    // BigInteger returns bytes required for width of bit-array (including a sign byte), we want only actual bytes
    private byte[] trimNumber(BigInteger theNumber) {
        // toByteArray adds a leading zero sign byte when the top bit is set, so 0x80 gives 00 80,
        // which is trimmed to 80. Zero has no nonzero byte, so startIdx stays 0 and the result is
        // the single byte 00.
        byte[] bytArray = theNumber.toByteArray();
        
        int byteLength = bytArray.length;
        int startIdx = 0;
        for (int i = 0; i < byteLength; i++) {
            if (bytArray[i] != 0) {
                // First non-zero byte indicates where to begin
                startIdx = i;
                break;
            }
        }
        
        byte[] ret = Arrays.copyOfRange(bytArray, startIdx, byteLength);
        Logger.debug("EMSRPAuthenticator", "trimNumber, Original: " + byteLength + ", Trimmed: " + ret.length);
        return ret;
    }
    
    public boolean checkServerProof(byte[] strMsgServerProof) {
        Logger.debug("EMSRPAuthenticator", ">> checkServerProof");
        boolean ret = false;
        byte[] myproof = recreateServerProof();
        try {
            // The server proof arrives as hex text, and uppercasing it matches toHex, so "ab12"
            // equals "AB12". A null proof on either side throws here, and the catch returns false.
            String ucServer = new String(strMsgServerProof, StandardCharsets.UTF_8).toUpperCase();
            String ucClient  = SrpAuthenticator.toHex(myproof);
            ret = ucClient.equals(ucServer);
        }
        catch (Exception e) {
            ret = false;
            Logger.error("EMSRPAuthenticator", "checkServerProof, Exception: " + e);
        }
        return ret;
    }

    public String computeHmacHex(String msg) {
        Logger.debug("EMSRPAuthenticator", ">> computeHMAC");
        // Keyed by the 40-byte K, which fits in the 64-byte block and is used as is. K exists only
        // after getClientProofData has succeeded; otherwise the HMAC is null and toHex throws. The
        // message bytes use the default charset.
        final byte[] bytHmac = hmacSha256(msg.getBytes(), privateKey);
        String ret= SrpAuthenticator.toHex(bytHmac);
        Logger.debug("EMSRPAuthenticator", "<< computeHMAC, HMAC: " + ret);
        return ret;
    }
}
