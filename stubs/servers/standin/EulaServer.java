// Stand-in for the update server's licence terms version (update.example/fsms/eula): answers the version a test sets.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class EulaServer extends TlsStandIn {
    /** The latest terms version answered; none (404) while null. */
    public volatile String version;

    public EulaServer() throws IOException {
        super("/fsms/eula");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String latest = version;
        byte[] body = latest == null ? null : latest.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }
}
