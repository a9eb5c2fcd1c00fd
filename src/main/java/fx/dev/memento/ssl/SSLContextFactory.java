/*
 * Builds TLS contexts whose only trust anchor is one PEM certificate passed in and held in an
 * in-memory key store. A lazily created shared instance hands them out.
 */
package fx.dev.memento.ssl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes TLS contexts that trust exactly one given certificate, the chat server's.
 */
public class SSLContextFactory {

    private static SSLContextFactory sInstance;

    /**
     * Synchronized so that threads calling it at the same moment still share one instance.
     */
    public static synchronized SSLContextFactory getInstance() {
        if (sInstance == null) {
            sInstance = new SSLContextFactory();
        }
        return sInstance;
    }

    /**
     * The trust managers are given explicitly, so no platform trust store is read.
     */
    public SSLContext makeContext(String pem) throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException,
            KeyStoreException, KeyManagementException, IOException {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty store, which must happen before any entry can be
        // set.
        trusted.load(null, null);
        // Parses the PEM text as an X.509 certificate and stores it as the store's sole entry.
        trusted.setCertificateEntry("chatserver", CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered; a null random source
        // leaves the default.
        context.init(null, trustManagers.getTrustManagers(), null);
        return context;
    }
}
