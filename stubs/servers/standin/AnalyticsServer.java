// Stand-in for the upstream analytics server (the service_url the Doorman stand-in gives): keeps each posted batch (a gzipped JSON array of events), by tenant.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public final class AnalyticsServer implements HttpHandler {
    /** The batches received, in order (each the events of one post), with the tenant its path names. */
    public final List<JsonArray> batches = new CopyOnWriteArrayList<>();
    public final List<String> tenants = new CopyOnWriteArrayList<>();

    /** Serves the analytics path of api (for example "dis2") on a running stand-in. */
    public AnalyticsServer(TlsStandIn host, String api) {
        host.addContext("/" + api + "/analytics/tenant/", this);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // .../tenant/<id>/topic/analytics/contentformat/base-v2-client
        String[] parts = exchange.getRequestURI().getPath().split("/");
        int at = java.util.Arrays.asList(parts).indexOf("tenant");
        if (!"POST".equals(exchange.getRequestMethod()) || at < 0 || parts.length < at + 6
                || !"analytics".equals(parts[at + 3])) {
            TlsStandIn.reply(exchange, 404, null);
            return;
        }
        JsonArray batch;
        try {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            batch = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
        } catch (IOException | RuntimeException e) {
            TlsStandIn.reply(exchange, 400, null);
            return;
        }
        tenants.add(parts[at + 1]);
        batches.add(batch);
        TlsStandIn.reply(exchange, 204, null);
    }
}
