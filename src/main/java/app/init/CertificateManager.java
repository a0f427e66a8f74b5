/*
 * Creates a self-signed RSA key pair in the Android Keystore under one fixed alias, reads its
 * certificate back as PEM text, and stores a CA certificate under that alias plus ".ca".
 * generateCertificate2 has to have put a key pair under the alias before getCertificatePem can
 * return anything but null. Each public method catches the checked exceptions: generation and
 * installation fail silently, and reading returns null. On Android versions before 7.1, the locale
 * is switched to English around key generation and switched back only when generation returns
 * normally.
 */
package app.init;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Date;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import app.logging.Logger;

/**
 * Manages android security architecture to secure connection with the iOS device.
 * It generate a certificate with unique key pairs of length 2048-bits with keys saved in Android Keystore.
 */
public class CertificateManager {
    /**
     * Key generation, certificate lookup and the CA entry (with a ".ca" suffix) all use this
     * alias, so changing it leaves entries already in the keystore unreachable.
     */
    private static final String ALIAS = "com.apple.movetoios";

    /**
     * Encodes the DER bytes as Base64 without line breaks, then cuts it into 64-character lines
     * between the BEGIN and END CERTIFICATE markers, each ending in a newline.
     */
    private String toPem(byte[] der) {
        final StringBuffer pem = new StringBuffer();
        pem.append("-----BEGIN CERTIFICATE-----").append("\n");

        final String base64 = Base64.encodeToString(der, Base64.NO_WRAP);

        final int chunkSize = 64;
        int offset = 0;
        for (offset = 0; offset < base64.length(); offset += chunkSize) {
            // last is an inclusive end index: for a 150-character string the slices are 0 to 63,
            // 64 to 127 and 128 to 149, the last one clamped to length minus one.
            int last = offset + chunkSize - 1;
            if (last > base64.length() - 1) {
                last = base64.length() - 1;
            }

            pem.append(base64.substring(offset, last + 1));
            pem.append("\n");
        }

        pem.append("-----END CERTIFICATE-----").append("\n");
        return pem.toString();
    }

    /**
     * The Android Keystore generates the 2048-bit RSA pair with public exponent 65537 and issues
     * the self-signed certificate from the spec's subject, serial and dates, keeping both under
     * ALIAS.
     */
    private void createKeyPair(final Context context) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        final int keySize = 2048;
        final int validYears = 1;

        // The start is one day, 86,400,000 ms, in the past, so the certificate is already valid on
        // a clock running up to a day behind.
        final Date start = new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
        // The 365L makes the product long; in int arithmetic the 31,536,000,000 ms of a year would
        // overflow.
        final Date end = new Date(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000 * validYears);
        final BigInteger serial = BigInteger.ONE;
        final X500Principal identity = new X500Principal("CN=Transfer Client, O=Example Corp.");

        final KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT |
                KeyProperties.PURPOSE_DECRYPT |
                KeyProperties.PURPOSE_SIGN |
                KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(keySize, RSAKeyGenParameterSpec.F4))
                .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_MD5,
                        KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA224, KeyProperties.DIGEST_SHA256,
                        KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE, KeyProperties.ENCRYPTION_PADDING_PKCS7,
                        KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1, KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setBlockModes(KeyProperties.BLOCK_MODE_ECB, KeyProperties.BLOCK_MODE_CBC,
                        KeyProperties.BLOCK_MODE_CTR, KeyProperties.BLOCK_MODE_GCM)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, KeyProperties.SIGNATURE_PADDING_RSA_PSS)
                .setCertificateNotBefore(start)
                .setCertificateNotAfter(end)
                .setCertificateSerialNumber(serial)
                .setCertificateSubject(identity)
                .setRandomizedEncryptionRequired(false)
                .build();

        // The provider name is what sends the pair into the Android Keystore, and generateKeyPair
        // stores it there, so its return value is not kept.
        final KeyPairGenerator keyGen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        keyGen.initialize(spec);
        keyGen.generateKeyPair();
    }

    /**
     * Returns null when no entry exists under ALIAS, because getCertificate then yields null.
     */
    private String loadCertificate() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        if (keyStore == null) {
            Logger.e("security", "could not initialize key store.");
            return null;
        }

        keyStore.load(null);

        X509Certificate certificate = null;
        try {

            // seems that android has a bug which causes to get a KeyStoreException
            // while trying to get a certificate of a key entry that was just created
            certificate = (X509Certificate)keyStore.getCertificate(ALIAS);
        } catch (KeyStoreException | RuntimeException e) {
            Logger.log("security", "could not get a certificate due to an android bug and will retry to get a certificate using an alternative api. error=" + e.toString());

            try {
                // On a missing alias getEntry returns null, and the resulting
                // NullPointerException, like a ClassCastException for a non-key entry, is caught
                // below as a RuntimeException.
                final KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(ALIAS, null);
                certificate = (X509Certificate) entry.getCertificate();
            } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException | RuntimeException e1) {
                Logger.e("security", "could not get a certificate even from an alternative api and all secured connections will be failed. error=" + e1.toString());
                return null;
            }
        }

        if (certificate == null) {
            Logger.e("security", "could not load a certificate.");
            return null;
        }

        return toPem(certificate.getEncoded());
    }

    /**
     * CertificateFactory accepts DER or PEM bytes, and setCertificateEntry replaces an earlier
     * trusted certificate under the same alias.
     */
    private void installCaCertificate(final byte[] cacert) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        final Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cacert));

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.setCertificateEntry(ALIAS +".ca", certificate);
    }

    /**
     * Sets the locale both as the JVM default and in the context's resources, so code reading
     * either one sees the same value.
     */
    private void applyLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Every exception from key generation is swallowed, so nothing tells the caller whether a key
     * pair now exists under ALIAS.
     */
    public void generateCertificate2(final Context context) {
        try {
            Locale oldLocale = null;
            // older versions need an english locale while the key pair is generated
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                oldLocale = Locale.getDefault();
                applyLocale(context, Locale.ENGLISH);
            }

            createKeyPair(context);

            // oldLocale is non-null only on the older-version path, and this point is reached only
            // when createKeyPair did not throw.
            if (oldLocale != null) {
                applyLocale(context, oldLocale );
            }
        } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | RuntimeException e) {
            // the certificate could not be generated
        }
    }

    public String getCertificatePem() {
        try {
            return loadCertificate();
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            return null;
        }
    }

    /**
     * A parse failure happens before anything is stored, so invalid bytes leave the keystore
     * unchanged.
     */
    public void installCertificate(final byte[] caCert) {
        try {
            installCaCertificate(caCert);
        } catch (CertificateException | KeyStoreException | IOException | NoSuchAlgorithmException e) {
            // the certificate could not be set
        }
    }
}
