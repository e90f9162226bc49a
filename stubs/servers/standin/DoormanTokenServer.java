// Stand-in for the Doorman token server (tokens.example): lets a device use every API its request names.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DoormanTokenServer extends TlsStandIn {
    /** The request bodies received, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** More APIs granted for a requested category: category -> API name -> service URL (the scanner's lorsp/fr, dnscheck/urlping). */
    public final Map<String, Map<String, String>> services = new ConcurrentHashMap<>();

    public DoormanTokenServer() throws IOException {
        super("/doorman/v1/tokens");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String request = body(exchange);
        requests.add(request);
        JsonObject allowed = new JsonObject();
        for (String api : JsonParser.parseString(request).getAsJsonObject().getAsJsonObject("request_apis").keySet()) {
            JsonObject analytics = new JsonObject();
            analytics.addProperty("ttl", 3600);
            analytics.addProperty("service_url", "https://tokens.example/" + api + "/analytics");
            analytics.add("params", new JsonObject());
            analytics.add("headers", new JsonObject());
            JsonObject entry = new JsonObject();
            entry.add("analytics", analytics);
            for (Map.Entry<String, String> service : services.getOrDefault(api, Map.of()).entrySet()) {
                JsonObject granted = analytics.deepCopy();
                granted.addProperty("service_url", service.getValue());
                entry.add(service.getKey(), granted);
            }
            allowed.add(api, entry);
        }
        JsonObject response = new JsonObject();
        response.add("allowed_apis", allowed);
        response.add("denies_apis", new JsonArray());
        reply(exchange, 200, response.toString());
    }
}
