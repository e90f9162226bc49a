package app.core;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLSocketFactory;

/**
 * SecurityInit's socket factory for callers that handle only key and algorithm failures; a
 * certificate failure comes as a KeyStoreException.
 */
final class SecureSockets {
    private SecureSockets() {
    }

    static SSLSocketFactory getFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        try {
            return SecurityInit.createSocketFactory();
        } catch (CertificateException e) {
            throw new KeyStoreException(e);
        }
    }
}
