package app.transfer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import app.logging.Logger;

/**
 * Builds the TLS server socket factory of the data server: it presents this device's key from the
 * given key store and trusts only the peer certificate received during authentication.
 */
public class SslSocketFactoryBuilder {

    /**
     * keyPassword opens the key entries of keyStore; peerCertificate is the peer's certificate as
     * PEM text or DER bytes. Returns null when either store cannot be set up.
     */
    public SSLServerSocketFactory createSecureServerSocketFactory(KeyStore keyStore, byte[] keyPassword, byte[] peerCertificate) {
        if ((keyStore == null) || (peerCertificate == null)) {
            return null;
        }

        try {
            char[] password = (keyPassword != null)
                    ? new String(keyPassword, StandardCharsets.UTF_8).toCharArray() : null;
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password);

            Certificate certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(peerCertificate));
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("peer", certificate);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(trusted);

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), new SecureRandom());
            return context.getServerSocketFactory();
        } catch (Exception e) {
            Logger.error("SslSocketFactoryBuilder", "createSecureServerSocketFactory, Exception: " + e);
            return null;
        }
    }
}
