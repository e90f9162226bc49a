/*
 * Posts a JSON body to a path under a base URL with a bearer token, and retries until the server
 * answers 200 or no further retry is allowed. sendWithRetry makes sure a token exists and calls
 * postOnce for each attempt. After a 401 or 403 it renews the token once, and between attempts it
 * asks waitForRetryAfter and then the backoff object whether to go on. postOnce records any
 * Retry-After seconds from a 429 reply in retryAfterSeconds, and waitForRetryAfter reads and then
 * clears that field, so the two must run on the same instance in that order.
 */
package com.telteno.ms.dis;

import android.text.TextUtils;

import com.google.android.gms.base.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import app.core.AuthProvider;
import app.core.TlsConnectionFactory;

class DisConnection {
    private final String baseUrl;
    private final AuthProvider authProvider;
    private final TlsConnectionFactory connectionFactory;
    private final String userAgent;
    private final R.aux denyList;


    /**
     * Seconds from the last 429 reply's Retry-After header. Zero means none, and waitForRetryAfter
     * sets it back to zero after every check.
     */
    private int retryAfterSeconds;


    DisConnection(String baseUrl, AuthProvider authProvider, TlsConnectionFactory connectionFactory, String userAgent, R.aux denyList) {
        this.baseUrl = baseUrl;
        this.authProvider = authProvider;
        this.connectionFactory = connectionFactory;
        this.userAgent = userAgent;
        this.denyList = denyList;
    }

    /**
     * Returns the last HTTP status. That is 200 on success, the refresh status if no token could
     * be obtained, the 401 or 403 if renewal fails, or 400 when an IOException escapes postOnce.
     */
    final int sendWithRetry(String url, String body) {
        int status = 200;
        // make sure we have a valid token
        if (TextUtils.isEmpty(authProvider.getAccessToken())) {
            // With no token, the refresh status replaces the default 200, so any other result
            // skips sending and is returned as it is.
            status = authProvider.refreshToken();
        }
        if (HttpURLConnection.HTTP_OK == status) {
            // retry while the backoff allows
            R.if_ backoff = new R.if_();
            // The loop condition is checked left to right. A 429 with a Retry-After value sleeps
            // and retries without consulting backoff; in every other case backoff.ॱ() decides
            // whether another attempt follows.
            do {
                try {
                    status = postOnce(url, body);

                    // check whether authorised
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == status || HttpURLConnection.HTTP_FORBIDDEN == status) {
                        // renew token
                        if (HttpURLConnection.HTTP_OK == authProvider.refreshToken()) {
                            // send again with the renewed token
                            status = postOnce(url, body);
                        } else {
                            // token renewal failed, no further retries
                            break;
                        }
                    }
                } catch (IOException ex) {
                    // An IOException, such as postOnce's MalformedURLException for a bad URL, ends
                    // the loop at once with 400 instead of retrying.
                    return HttpURLConnection.HTTP_BAD_REQUEST;
                }
            } while (status != HttpURLConnection.HTTP_OK && (waitForRetryAfter(status) || backoff.ॱ()));
        }
        return status;
    }

    /**
     * Makes one POST and returns the response code. Send and read failures are swallowed and
     * reported as 400, unless a response code can still be read from the connection.
     */
    private int postOnce(String url, String body) throws MalformedURLException {
        URL uri = new URL(baseUrl + url);
        HttpURLConnection connection = null;
        int status;
        DataOutputStream wr = null;
        try {
            connection = connectionFactory.openConnection(uri, userAgent);
            connection.setRequestProperty("Authorization", "Bearer " + authProvider.getAccessToken());
            byte[] postBytes = body.getBytes("UTF-8");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Redirects are not followed, so a 3xx comes back as the status; since it is not 200,
            // sendWithRetry treats it as a failed attempt.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            // Fixed-length streaming needs the byte count of the UTF-8 body, not the character
            // count: "é" is one char but two bytes.
            connection.setFixedLengthStreamingMode(postBytes.length);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Charset", "utf-8");
            connection.setRequestMethod("POST");

            final OutputStream outputStream = connection.getOutputStream();
            wr = new DataOutputStream(outputStream);
            wr.write(postBytes);
            wr.flush();
            wr.close();
            status = connection.getResponseCode();
            // 429 Too Many Requests
            if (status == 429) {
                final String retryAfter = connection.getHeaderField("Retry-After");
                if (!TextUtils.isEmpty(retryAfter)) {
                    // A non-numeric value, such as an HTTP date, throws here and falls into the
                    // catch below. That catch rereads the 429 but leaves retryAfterSeconds unset.
                    retryAfterSeconds = Integer.valueOf(retryAfter);
                }
            }
        } catch (Exception ignore) {
            status = HttpURLConnection.HTTP_BAD_REQUEST;
            try {
                // If connection is still null this throws too and is ignored, so the status stays
                // 400.
                status = connection.getResponseCode();
            } catch (Exception ignored) {
            }
        } finally {
            if (connection != null)
                connection.disconnect();
            if (wr != null) {
                try {
                    wr.close();
                } catch (IOException ignore) {
                }
            }
        }
        return status;
    }

    private boolean waitForRetryAfter(int status) {
        boolean retry = false;
        if (status == 429) {
            if (retryAfterSeconds > 0) {
                try {
                    // A Retry-After of 5 sleeps 5000 ms. An interrupted sleep still counts as a
                    // retry.
                    Thread.sleep(retryAfterSeconds * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                retry = true;
            }
        }
        retryAfterSeconds = 0;
        return retry;
    }
}
