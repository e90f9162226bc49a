// Stand-in for the push registrar (registrar.push.example): subscribes a device token under a push client id, unsubscribes it.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushRegistrarServer extends TlsStandIn {
    /** Each request as "path body" (the form the registrar got). */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public PushRegistrarServer() throws IOException {
        super("/api/pns/client/register/v1/");
    }

    /** Serves on another stand-in's port (both names resolve to this machine). */
    public PushRegistrarServer(TlsStandIn host) {
        super(host, "/api/pns/client/register/v1/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path + " " + body(exchange));
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, null);
        } else if (path.endsWith("/subscribe")) {
            reply(exchange, 200, "pns-client-" + requests.size());
        } else {
            reply(exchange, path.endsWith("/unsubscribe") ? 200 : 404, null);
        }
    }
}
