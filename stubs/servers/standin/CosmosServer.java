// Stand-in for the Cosmos settings server (<tenant>.gateway.example): serves the merged settings a test puts, with an ETag per version.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public final class CosmosServer extends TlsStandIn {
    private JsonObject merged = new JsonObject();
    private int version = 1;
    /** Each request as "method path If-None-Match body". */
    public final java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    public CosmosServer() throws IOException {
        super("/cosmos/");
    }

    /** The device's merged settings from now on (the "common" object and its siblings). */
    public synchronized void putMergedValues(String json) {
        merged = JsonParser.parseString(json).getAsJsonObject();
        version++;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        requests.add((method != null ? method : exchange.getRequestMethod()) + " " + exchange.getRequestURI().getPath()
                + " " + exchange.getRequestHeaders().getFirst("If-None-Match") + " " + body(exchange));
        if (exchange.getRequestURI().getPath().endsWith("/settings")) {
            String etag = "\"" + version + "\"";
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                reply(exchange, 304, null);
                return;
            }
            JsonObject data = new JsonObject();
            data.add("merged_values", merged);
            JsonObject response = new JsonObject();
            response.add("data", data);
            exchange.getResponseHeaders().set("ETag", etag);
            reply(exchange, 200, response.toString());
        } else {
            reply(exchange, 204, null);
        }
    }
}
