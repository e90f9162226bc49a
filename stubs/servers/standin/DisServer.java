// Stand-in for the DIS data-ingestion server (obus.api.example/dis/...): takes app-list uploads with a bearer token, or refuses while a test says it is down.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DisServer extends TlsStandIn {
    /** The bodies taken (answered 200), in order. */
    public final List<String> uploads = new CopyOnWriteArrayList<>();
    /** The number of posts refused, whatever their content. */
    public volatile int refused;
    /** While true every post is answered 503. */
    public volatile boolean down;

    public DisServer() throws IOException {
        // The app joins its base URL and path with a doubled slash ("//dis/v1/..."), under "/".
        super("/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // As a string: URI reads "//dis/..." as a host named "dis".
        if (!exchange.getRequestURI().toString().replaceAll("/+", "/").startsWith("/dis/v1/topic/app-list-update/")) {
            reply(exchange, 404, null);
        } else if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() <= 7) {
            reply(exchange, 401, null);
        } else if (down || !"POST".equals(exchange.getRequestMethod())) {
            refused++;
            reply(exchange, down ? 503 : 405, null);
        } else {
            uploads.add(body);
            reply(exchange, 200, "{}");
        }
    }
}
