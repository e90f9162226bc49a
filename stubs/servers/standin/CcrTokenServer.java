// Stand-in for the CCR token server (<tenant>.gateway.example/ccr-login/token): signs in the clients a test registers, refuses others.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CcrTokenServer extends TlsStandIn {
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    /** The tokens handed out, by client uuid. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();

    public CcrTokenServer() throws IOException {
        super("/ccr-login/token");
    }

    /** Signs in on the host and port of another stand-in. */
    public CcrTokenServer(TlsStandIn host) {
        super(host, "/ccr-login/token");
    }

    public void addClient(String uuid, String password) {
        clients.put(uuid, password);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(exchange).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String uuid = form.get("username");
        String password = uuid == null ? null : clients.get(uuid);
        if (!"POST".equals(exchange.getRequestMethod()) || !"password".equals(form.get("grant_type"))
                || password == null || !password.equals(form.get("password"))) {
            reply(exchange, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(uuid, token);
        reply(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":3600}");
    }
}
