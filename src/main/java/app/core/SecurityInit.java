package app.core;

import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Checks that the platform can handle the X.509 certificates of the scanner's TLS connections.
 */
public final class SecurityInit {
    private SecurityInit() {
    }

    public static void init() throws CertificateException {
        CertificateFactory.getInstance("X.509");
    }
}
