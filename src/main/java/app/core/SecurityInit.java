/*
 * Wraps the platform's TLS socket factory. createSocketFactory builds a TLS SSLContext whose trust
 * managers come from the default TrustManagerFactory with no key store, so the platform's default
 * trusted certificates decide. Every SSLSocketFactory method forwards unchanged to that context's
 * factory. Each call builds a new context.
 */
package app.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The socket factory of the app's TLS connections: TLS with the platform's trusted certificates.
 */
public final class SecurityInit extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    private SecurityInit(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /** Checks that the platform can handle X.509 certificates. */
    public static void init() throws CertificateException {
        // The returned factory is discarded; the call serves only to throw CertificateException
        // when no provider supports X.509.
        CertificateFactory.getInstance("X.509");
    }

    public static SecurityInit createSocketFactory()
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust store.
        trust.init((KeyStore) null);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom uses
        // the default source.
        context.init(null, trust.getTrustManagers(), null);
        return new SecurityInit(context.getSocketFactory());
    }

    public static SSLSocketFactory getSocketFactory() throws GeneralSecurityException {
        // Same factory as createSocketFactory, declared with the common supertype so a caller can
        // catch a single exception type.
        return createSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
