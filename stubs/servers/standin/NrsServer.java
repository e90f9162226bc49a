// Stand-in for the URL reputation service (NRS, nrs.example, "nrs"/"url"): answers the posted URL ({"u1": url}) with the category scores a test holds for its host (none when unlisted) and a TTL.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NrsServer implements HttpHandler {
    /** Category scores by host, e.g. "malicious" or a parental-control category such as "gambling". */
    public final Map<String, Map<String, Integer>> categories = new ConcurrentHashMap<>();
    /** The URLs asked about, in order. */
    public final List<String> asked = new CopyOnWriteArrayList<>();

    /** Serves /nrs/url on a running stand-in. */
    public NrsServer(TlsStandIn host) {
        host.addContext("/nrs/url", this);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String url = JsonParser.parseString(TlsStandIn.body(exchange)).getAsJsonObject().get("u1").getAsString();
        asked.add(url);
        JsonObject scores = new JsonObject();
        categories.getOrDefault(URI.create(url).getHost(), Map.of()).forEach(scores::addProperty);
        JsonObject u1 = new JsonObject();
        u1.add("c", scores);
        u1.addProperty("ttl", "3600000");
        JsonObject answer = new JsonObject();
        answer.add("u1", u1);
        TlsStandIn.reply(exchange, 200, answer.toString());
    }
}
