// Stand-in for the DNS-check service (dnscheck.example): "urlping" hands out a one-time ping URL, and the post to that URL answers the verdict it holds for the caller's address (good when unlisted).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class DnsCheckServer implements HttpHandler {
    /** The verdict ("good", "uncertain", "hijacked") for a caller's address; unlisted callers are good. */
    public final Map<String, String> verdicts = new ConcurrentHashMap<>();
    private final Set<String> issued = ConcurrentHashMap.newKeySet();
    private final AtomicLong next = new AtomicLong();

    /** Serves /dnscheck/urlping and /dnscheck/ping/ on a running stand-in. */
    public DnsCheckServer(TlsStandIn host) {
        host.addContext("/dnscheck/", this);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        exchange.getRequestBody().readAllBytes();
        if (!"POST".equals(exchange.getRequestMethod())) {
            TlsStandIn.reply(exchange, 405, null);
        } else if (path.equals("/dnscheck/urlping")) {
            String id = String.valueOf(next.incrementAndGet());
            issued.add(id);
            TlsStandIn.reply(exchange, 200, "{\"ping_url\":\"https://dnscheck.example/dnscheck/ping/" + id + "\"}");
        } else if (path.startsWith("/dnscheck/ping/") && issued.remove(path.substring("/dnscheck/ping/".length()))) {
            String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
            TlsStandIn.reply(exchange, 200, "{\"verdict\":\"" + verdicts.getOrDefault(caller, "good") + "\"}");
        } else {
            TlsStandIn.reply(exchange, 200, "{\"error_code\":404}");
        }
    }
}
