/*
 * Hands out one shared factory whose openConnection returns a connection that is not yet
 * connected. It has fixed time-outs and an optional User-Agent; the caller connects and reads.
 */
package app.core;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the app's HTTP(S) connections with its user agent and time-outs.
 */
public final class TlsConnectionFactory {
    private static final TlsConnectionFactory INSTANCE = new TlsConnectionFactory();

    private TlsConnectionFactory() {
    }

    public static TlsConnectionFactory getInstance() {
        return INSTANCE;
    }

    public HttpURLConnection openConnection(URL url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // 30000 ms applies separately to connecting and to each read.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        // With null, the platform's default User-Agent stays.
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }
}
