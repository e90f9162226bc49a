// Stand-in base (test code): an HTTPS server on 127.0.0.1:443 with its own certificate, which this JVM's HTTPS connections trust.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public abstract class TlsStandIn implements HttpHandler, Closeable {
    private static SSLContext sslContext;
    private final HttpsServer server;

    protected TlsStandIn(String path) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext(path, this);
        server.start();
    }

    /** Serves path on another stand-in's host and port (closing that one stops both). */
    protected TlsStandIn(TlsStandIn host, String path) {
        server = host.server;
        server.createContext(path, this);
    }

    /** One certificate for the stand-in host names, made with keytool and trusted from then on. */
    private static synchronized SSLContext sslContext() throws IOException {
        if (sslContext == null) {
            try {
                File dir = Files.createTempDirectory("standin").toFile();
                File store = new File(dir, "standin.p12");
                // The certificate is self-signed and valid for two days. Clients accept it only
                // through the trust settings made below, not through a public certificate
                // authority.
                Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                        "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                        "-dname", "CN=standin", "-ext", "SAN=dns:tokens.example,dns:*.gateway.example,dns:update.example,dns:token-service.example,dns:dnscheck.example,dns:lorsp.example,dns:nrs.example,dns:obus.api.example,dns:registrar.push.example",
                        "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin")
                        .redirectErrorStream(true).start();
                keytool.getInputStream().readAllBytes();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    keyStore.load(in, "standin".toCharArray());
                }
                KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(keyStore, "standin".toCharArray());
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(keyStore);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
                // The trust managers hold only this one certificate. After these defaults are set,
                // HTTPS connections in this JVM that use them reject the certificates of real
                // public hosts.
                HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
                // Also the JVM's default trust store, for code that builds its own factory from it (SecurityInit).
                System.setProperty("javax.net.ssl.trustStore", store.getPath());
                System.setProperty("javax.net.ssl.trustStorePassword", "standin");
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
                sslContext = context;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        return sslContext;
    }

    /** Serves another path on the same host and port. */
    public void addContext(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    protected static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    protected static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (body != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
