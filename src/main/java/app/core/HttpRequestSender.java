package app.core;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one legacy message (see RequestParams) to the update server and reads its answer; the
 * HTTP status of the last answer is kept in responseCode.
 */
public final class HttpRequestSender {
    private static final int TIMEOUT = 30000;

    public final RequestParams params;
    public final Connector connector = new Connector();
    public int responseCode;

    public HttpRequestSender(Context context) {
        this.params = new RequestParams(context);
    }

    /** Appends a query to a URL that may already have one. */
    public static String buildUrl(String base, String query) {
        if (query == null || query.isEmpty()) {
            return base;
        }
        return base + (base.indexOf('?') < 0 ? '?' : '&') + query;
    }

    /** Reads the status; the answer's body on 200, otherwise null (the connection is closed). */
    public InputStream readStream(HttpURLConnection connection) throws IOException {
        responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            return null;
        }
        return connection.getInputStream();
    }

    /** Opens the connections with the client's timeouts. */
    public static final class Connector {
        public HttpURLConnection open(URL url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            return connection;
        }

        /** As open, but bypassing caches: for reports, which must reach the server each time. */
        public HttpURLConnection openAlt(URL url) throws IOException {
            HttpURLConnection connection = open(url);
            connection.setUseCaches(false);
            return connection;
        }
    }
}
