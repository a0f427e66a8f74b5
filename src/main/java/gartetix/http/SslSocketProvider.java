/*
 * Builds a TLS socket factory whose client keys come from the Android key store and whose server
 * check pins one certificate. The constructor runs initTls once. initTls finds the pinned
 * certificate with findCertificate, hands it to PinnedTrustManager, which keeps its SHA-256
 * fingerprint, and stores the resulting factory, which createSocket uses for every socket. A
 * server is accepted only if some certificate in its chain has exactly that fingerprint.
 */
package gartetix.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import app.logging.Logger;

public class SslSocketProvider {

    private SSLSocketFactory socketFactory;

    /**
     * Setup errors are logged, leaving socketFactory null, so createSocket then throws a
     * NullPointerException.
     */
    public SslSocketProvider() {
        try {
            this.initTls();
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableKeyException | KeyManagementException | CertificateException | IOException e) {
            Logger.error("security", "could not set up the secure socket factory. " + "error=" + e.toString());
        }
    }

    private void initTls() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android key store takes no input stream, and load must run before any lookup on the
        // store.
        keyStore.load(null);
        X509Certificate certificate = null;

        // Tries the lookup up to 60 times in a row with no delay and stops at the first
        // certificate found. If every attempt fails, the certificate stays null, its fingerprint
        // is empty, and checkServerTrusted rejects every server.
        for (int i = 0; i < 60; i++) {
            certificate = this.findCertificate(keyStore);
            if (certificate != null) {
                break;
            }
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key managers are built from the same store with a null password and supply the
        // client side of the handshake.
        kmf.init(keyStore, null);
        KeyManager[] keyManagers = kmf.getKeyManagers();
        X509TrustManager trustManager = new SslSocketProvider.PinnedTrustManager(certificate);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Only the pinned trust manager is installed, so the platform's default trust store plays
        // no part in server checks.
        sslContext.init(keyManagers, new X509TrustManager[]{trustManager}, new SecureRandom());
        this.socketFactory = sslContext.getSocketFactory();
    }

    /**
     * Looks up the certificate under a fixed alias. If getCertificate throws, it retries through
     * getEntry and takes the certificate of the private key entry. It returns null when both fail,
     * including when the entry is not a private key entry.
     */
    private X509Certificate findCertificate(KeyStore keyStore) {
        X509Certificate certificate = null;
        try {
            certificate = (X509Certificate) keyStore.getCertificate("com.apple.movetoios.ca");
        } catch (KeyStoreException | RuntimeException exception) {
            Logger.warn("security", "could not get a certificate due to an android bug and will retry to get a certificate using an alternative api. " + "error=" + exception.toString());
            // certificate is null
            try {
                KeyStore.Entry entry = keyStore.getEntry("com.apple.movetoios.ca", null);
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
                certificate = (X509Certificate) privateKeyEntry.getCertificate();
            } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException | RuntimeException e2) {
                Logger.error("security", "could not get a certificate even from an alternative api and all secured connections will be failed. " + "error=" + e2.toString());
            }
        }
        return certificate;
    }

    /**
     * Returns an unconnected socket from the factory, or null if the factory throws IOException.
     */
    public Socket createSocket() {
        Socket socket = null;
        try {
            socket = this.socketFactory.createSocket();
        } catch (IOException e) {
        }

        return socket;
    }
    private class PinnedTrustManager implements X509TrustManager {

        private String fingerprint;

        private PinnedTrustManager(X509Certificate certificate) {
            this.fingerprint = this.computeFingerprint(certificate);
        }

        /**
         * Returns the SHA-256 digest of the certificate's encoded form as lowercase hex, two
         * characters per byte, so 32 bytes give 64 characters. A null certificate, or a digest or
         * encoding failure, gives an empty string.
         */
        private String computeFingerprint(X509Certificate certificate) {
            if (certificate == null) {
                return "";
            } else {
                byte[] encodedCertificate;
                try {
                    MessageDigest digester = MessageDigest.getInstance("SHA-256");
                    encodedCertificate = digester.digest(certificate.getEncoded());
                } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
                    return "";
                }

                StringBuilder builder = new StringBuilder();
                byte[] digestBytes = encodedCertificate;
                int byteCount = encodedCertificate.length;

                for (int index = 0; index < byteCount; ++index) {
                    byte encodedCertificatePart = digestBytes[index];
                    // Masking with 255 turns a negative byte such as -1 into 255, printed as ff.
                    // Single digits get a leading zero, so 10 becomes 0a.
                    String hexValue = Integer.toHexString(encodedCertificatePart & 255);
                    if (hexValue.length() == 1) {
                        builder.append("0");
                    }

                    builder.append(hexValue);
                }

                return builder.toString();
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            boolean valid = false;
            X509Certificate[] certificates = chain;
            int count = chain.length;

            for (int index = 0; index < count && !valid; ++index) {
                X509Certificate certificate = certificates[index];
                String fingerprint = this.computeFingerprint(certificate);
                valid = !fingerprint.equals("") && fingerprint.equals(this.fingerprint);
            }

            if (!valid) {
                throw new CertificateException("The server does not have a valid certificate.");
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

}
