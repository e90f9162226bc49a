package app.core;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Signs the device in to the account login service with its client uuid and password and holds
 * the access token. When the service refuses the credentials (401), the listener resets the app.
 */
public final class AuthProvider {
    private final String url;
    private final String uuid;
    private final String password;
    private final String userAgent;
    private final ResetListener resetListener;
    private volatile String accessToken;

    public AuthProvider(Context context, String url, String uuid, String password, String userAgent, ResetListener resetListener) {
        this.url = url;
        this.uuid = uuid;
        this.password = password;
        this.userAgent = userAgent;
        this.resetListener = resetListener;
    }

    public String getUuid() {
        return uuid;
    }

    /** The current access token, null before the first successful sign-in. */
    public String getAccessToken() {
        return accessToken;
    }

    /** Signs in again; returns the HTTP status (200 with a new token), or -1 when unreachable. */
    public synchronized int refreshToken() {
        HttpURLConnection connection = null;
        try {
            connection = TlsConnectionFactory.getInstance().openConnection(new URL(url), userAgent);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String body = "grant_type=password&username=" + URLEncoder.encode(uuid, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        data.write(buffer, 0, n);
                    }
                }
                accessToken = new JSONObject(data.toString("UTF-8")).getString("access_token");
            } else {
                accessToken = null;
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED && resetListener != null) {
                    resetListener.onReset();
                }
            }
            return status;
        } catch (Exception e) {
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
