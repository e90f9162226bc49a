/*
 * Runs as a Callable that makes one upload per call. It checks the network, takes the next pending
 * request from the listener, gzips it, posts it over HTTP or HTTPS with fixed-length streaming,
 * and turns the response into a Result code. The listener owns the queue: this class only asks it
 * for a request, tells it to remove one or to reset, and calls onPostResult exactly once on every
 * path that returns normally.
 */
package app.core;

import app.core.SmsRetrieverRegistrar.PendingRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Posts the first waiting batch of upstream events (gzipped JSON array) and reports the outcome to
 * its listener: 2xx removes the batch, 401/403 drop the endpoint until a new one is set, 400/413
 * drop the batch the server will never take, anything else is retried later.
 */
final class BatchPoster implements Callable<Object> {
    private static final String TAG = "Upstream.BatchPoster";
    /**
     * 30 seconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 30000;

    interface PostListener {
        PendingRequest nextRequest();

        boolean isNetworkAvailable();

        void removeRequest(PendingRequest request);

        void onPostResult(int result);

        void reset();
    }

    private final PostListener listener;
    private final URL url;
    private final String version;
    private final SSLSocketFactory sslSocketFactory;
    /**
     * Extra headers are set after the fixed ones, so a key such as User-Agent here replaces the
     * default value.
     */
    private final HashMap<String, String> headers;

    BatchPoster(PostListener listener, URL url, String version, SSLSocketFactory sslSocketFactory,
                HashMap<String, String> headers) {
        this.listener = listener;
        this.url = url;
        this.version = version;
        this.sslSocketFactory = sslSocketFactory;
        this.headers = headers;
    }

    @Override
    public Object call() {
        // Checked before touching the queue, so a run with no network leaves every request where
        // it is.
        if (!listener.isNetworkAvailable()) {
            listener.onPostResult(Result.SKIPPED);
            return null;
        }
        PendingRequest request = listener.nextRequest();
        if (request == null) {
            listener.onPostResult(Result.SKIPPED);
            return null;
        }
        byte[] body = request.toGzipBytes();
        if (body == null) {
            // Empty or unwritable: nothing the server could take.
            listener.removeRequest(request);
            listener.onPostResult(Result.RESET);
            return null;
        }
        int code;
        try {
            code = post(body);
        } catch (IOException e) {
            Logger2.error(TAG, e.toString());
            listener.onPostResult(Result.FAILED);
            return null;
        }
        // Locale.US keeps the logged numbers in ASCII digits whatever the device locale is.
        Logger2.info(TAG, String.format(Locale.US, "posted %d events, HTTP %d", request.events.size(), code));
        // Example: 204 gives 204/100 = 2, so the batch is removed. 413 removes it too, because a
        // resend would be refused again. 500 gives 5 and falls through to FAILED.
        if (code / 100 == 2 || code == 400 || code == 413) {
            listener.removeRequest(request);
            listener.onPostResult(Result.RESET);
        } else if (code == 401 || code == 403) {
            // The request is kept; only the endpoint state is reset, so the batch can be sent once
            // a new endpoint is set.
            listener.reset();
            listener.onPostResult(Result.SKIPPED);
        } else {
            listener.onPostResult(Result.FAILED);
        }
        return null;
    }

    private int post(byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // A custom socket factory applies only to https URLs; a plain http connection ignores
            // it.
            if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            }
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Fixed-length mode sends a Content-Length header matching the gzipped size and
            // streams the body rather than buffering it.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", "upstream-android/" + version);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            // Error statuses such as 4xx and 5xx come back here as codes, not as exceptions, so
            // call can sort them.
            return connection.getResponseCode();
        } finally {
            // Runs on both success and failure, so the connection is always released.
            connection.disconnect();
        }
    }
}
