// Stand-in for the update server (update.example): its activation and subscription answers are a licence, so it
// refuses them always (403); acknowledges what the app took and serves the update package a test sets.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UpdateServer extends TlsStandIn {
    /** The query strings received, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The update package served; none (404) while null. */
    public volatile byte[] updatePackage;
    /** The remote settings file (OMA-DM XML) served; none (404) while null. */
    public volatile byte[] remoteSettings;

    public UpdateServer() throws IOException {
        super("/fsms/update");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query);
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        String message = String.valueOf(params.get("MESSAGE"));
        if (message.equals("mmtRemoteSettingsDownload")) {
            byte[] xml = remoteSettings;
            send(exchange, xml == null ? 404 : 200, xml);
            return;
        } else if (message.equals("mmtRemoteSettingsResponse")) {
            // The report of an applied settings file, kept in requests.
            send(exchange, 200, null);
            return;
        }
        String request = String.valueOf(params.get("REQUEST"));
        if (request.equals("1") || request.equals("4")) {
            send(exchange, 403, null);
        } else if (request.equals("2")) {
            send(exchange, 200, null);
        } else if (request.equals("5")) {
            byte[] apk = updatePackage;
            send(exchange, apk == null ? 404 : 200, apk);
        } else {
            send(exchange, 400, null);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }
}
