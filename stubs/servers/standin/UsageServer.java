// Stand-in for the scanner's usage upload service (the "obus"/"upload" address a test grants through the Doorman stand-in): keeps each usage report posted, or refuses while a test says it is down.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UsageServer implements HttpHandler {
    /** The usage reports taken (answered 200), in order. */
    public final List<JsonObject> reports = new CopyOnWriteArrayList<>();
    /** The number of posts refused. */
    public volatile int refused;
    /** While true every post is answered 503. */
    public volatile boolean down;

    /** Serves the path on a running stand-in. */
    public UsageServer(TlsStandIn host, String path) {
        host.addContext(path, this);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject report;
        try {
            report = JsonParser.parseString(TlsStandIn.body(exchange)).getAsJsonObject();
        } catch (RuntimeException e) {
            report = null;
        }
        if (down || report == null || !report.has("since") || !"POST".equals(exchange.getRequestMethod())) {
            refused++;
            TlsStandIn.reply(exchange, down ? 503 : 400, null);
        } else {
            reports.add(report);
            TlsStandIn.reply(exchange, 200, "{}");
        }
    }
}
