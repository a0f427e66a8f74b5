package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the device's "AndroidKeyStore" provider, which the JVM that hosts Robolectric lacks:
 * a process-wide in-memory key store, and an RSA key pair generator that takes the app's
 * KeyGenParameterSpec, makes a real key pair and a self-signed certificate for it, and stores
 * both under the spec's alias. Call {@link #install()} before the app asks for the provider.
 */
public final class AndroidKeyStoreStandIn extends Provider {

    private static final char[] PASSWORD = "standin".toCharArray();
    private static KeyStore store;

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the device key store");
        put("KeyStore.AndroidKeyStore", Spi.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    /** Registers the provider once per process (the store starts empty). */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    private static synchronized KeyStore store() {
        try {
            if (store == null) {
                store = KeyStore.getInstance("PKCS12");
                store.load(null, PASSWORD);
            }
            return store;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The key store itself; keys are handed out without a password, as on a device. */
    public static final class Spi extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            try {
                return store().getKey(alias, PASSWORD);
            } catch (Exception e) {
                return null;
            }
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> store().getCertificateChain(alias));
        }
        @Override public Certificate engineGetCertificate(String alias) {
            return call(() -> store().getCertificate(alias));
        }
        @Override public Date engineGetCreationDate(String alias) {
            return call(() -> store().getCreationDate(alias));
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            store().setKeyEntry(alias, key, PASSWORD, chain);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            store().setKeyEntry(alias, key, chain);
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            store().setCertificateEntry(alias, cert);
        }
        @Override public void engineDeleteEntry(String alias) throws KeyStoreException {
            store().deleteEntry(alias);
        }
        @Override public Enumeration<String> engineAliases() {
            return call(() -> store().aliases());
        }
        @Override public boolean engineContainsAlias(String alias) {
            return call(() -> store().containsAlias(alias));
        }
        @Override public int engineSize() {
            return call(() -> store().size());
        }
        @Override public boolean engineIsKeyEntry(String alias) {
            return call(() -> store().isKeyEntry(alias));
        }
        @Override public boolean engineIsCertificateEntry(String alias) {
            return call(() -> store().isCertificateEntry(alias));
        }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> store().getCertificateAlias(cert));
        }
        @Override public void engineStore(OutputStream stream, char[] password) {
        }
        @Override public void engineLoad(InputStream stream, char[] password) {
            store();
        }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection)
                throws KeyStoreException {
            try {
                return store().getEntry(alias,
                        store().isKeyEntry(alias) ? new KeyStore.PasswordProtection(PASSWORD) : null);
            } catch (KeyStoreException e) {
                throw e;
            } catch (Exception e) {
                throw new KeyStoreException(e);
            }
        }

        private interface Call<T> { T run() throws Exception; }

        private static <T> T call(Call<T> call) {
            try {
                return call.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** RSA key pairs kept in the store under the spec's alias with a self-signed certificate. */
    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private int keySize = 2048;

        @Override public void initialize(int keysize, SecureRandom random) {
            keySize = keysize;
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
            }
            spec = (KeyGenParameterSpec) params;
            if (spec.getKeySize() > 0) {
                keySize = spec.getKeySize();
            }
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(keySize);
                KeyPair pair = rsa.generateKeyPair();
                X500Principal subject = spec != null && spec.getCertificateSubject() != null
                        ? spec.getCertificateSubject() : new X500Principal("CN=standin");
                BigInteger serial = spec != null && spec.getCertificateSerialNumber() != null
                        ? spec.getCertificateSerialNumber() : BigInteger.ONE;
                Date start = spec != null && spec.getCertificateNotBefore() != null
                        ? spec.getCertificateNotBefore() : new Date();
                Date end = spec != null && spec.getCertificateNotAfter() != null
                        ? spec.getCertificateNotAfter() : new Date(start.getTime() + 365L * 86400000L);
                X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(subject, serial, start, end, subject, pair.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                if (spec != null) {
                    store().setKeyEntry(spec.getKeystoreAlias(), pair.getPrivate(), PASSWORD,
                            new Certificate[] {cert});
                }
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
