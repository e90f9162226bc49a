// Stand-in for the file reputation service (lorsp.example, "lorsp"/"fr"): answers each posted SHA-1 (one per line) from the verdicts it holds; unknown hashes get null.
package standin;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ReputationServer implements HttpHandler {
    /** Result code (fso_r: 0-9 clean, 10-89 PUA, 90-100 malware) by SHA-1. */
    public final Map<String, Integer> codes = new ConcurrentHashMap<>();
    /** Infection name by SHA-1, for the listed hashes that have one. */
    public final Map<String, String> names = new ConcurrentHashMap<>();
    /** The hashes asked about, in order. */
    public final List<String> asked = new CopyOnWriteArrayList<>();

    /** Serves /lorsp/fr on a running stand-in. */
    public ReputationServer(TlsStandIn host) {
        host.addContext("/lorsp/fr", this);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        for (String sha1 : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            if (sha1.isEmpty()) {
                continue;
            }
            asked.add(sha1);
            Integer code = codes.get(sha1);
            if (code == null) {
                answer.add(sha1, JsonNull.INSTANCE);
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("fso_r", code);
            item.addProperty("ttls", 3600);
            if (names.containsKey(sha1)) {
                item.addProperty("infname2", names.get(sha1));
            }
            answer.add(sha1, item);
        }
        TlsStandIn.reply(exchange, 200, answer.toString());
    }
}
