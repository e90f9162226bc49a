/*
 * Sends a pnsId to the service's devices/me/analyticsId endpoint as an authorized JSON POST and
 * hands the returned analytics id, and the profile name when present, to an AnalyticsIdCallback.
 * fetchAnalyticsId wraps the single request in requestAnalyticsId with token refresh and a retry
 * loop. A PrefStore remembers the uuid of the last successful request, so a repeat call for the
 * same uuid returns 304 without any network traffic.
 */
package app.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.base.R;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public final class AnalyticsIdClient {

    private final Context context;
    private final String baseUrl;
    private final AuthProvider settings;
    private final TlsConnectionFactory connectionFactory;
    private final String tenantId;
    private final R.aux config;
    /**
     * Holds CCR_UUID. It is written only after a 200 response has been parsed and is read at the
     * start of fetchAnalyticsId.
     */
    private final PrefStore<PrefKey> preferences;

    public AnalyticsIdClient(final Context context, final String baseUrl, final AuthProvider settings,
            final TlsConnectionFactory connectionFactory, final String tenantId, final R.aux config) {
        this.context = context;
        this.baseUrl = baseUrl;
        this.settings = settings;
        this.connectionFactory = connectionFactory;
        this.tenantId = tenantId;
        this.config = config;

        preferences = new PrefStore<>(context, "b2b86d6d-ca48-415e-8af1-f523643688dd");
    }

    /**
     * Returns an HTTP status. It is 304 when this uuid was already served, the refresh result when
     * a missing token cannot be refreshed, 400 when the URL cannot be built, and otherwise the
     * status of the last request.
     */
    public final int fetchAnalyticsId(final String pnsId, final AnalyticsIdCallback callback) {
        // A case-insensitive match with the stored uuid means this uuid already received its id.
        if (settings.getUuid().equalsIgnoreCase(preferences.getString(PrefKey.CCR_UUID))) {
            return HttpURLConnection.HTTP_NOT_MODIFIED;
        }

        int responseCode = HttpURLConnection.HTTP_OK;
        // With no token yet, the token is refreshed first; a refresh status other than 200 is
        // returned unchanged and no request is made.
        if (TextUtils.isEmpty(settings.getAccessToken())) {
            responseCode = settings.refreshToken();
        }

        if (HttpURLConnection.HTTP_OK == responseCode) {
            final R.if_ backoff = new R.if_();
            // Each pass makes one request, plus one retry after a successful token refresh on 401.
            // Passes repeat while the status is not 200 and backoff.ॱ() returns true.
            do {
                try {
                    responseCode = requestAnalyticsId(pnsId, callback);

                    if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                        // If the refresh fails, the loop ends and 401 is returned.
                        if (HttpURLConnection.HTTP_OK != settings.refreshToken()) {
                            break;
                        }

                        responseCode = requestAnalyticsId(pnsId, callback);
                    }
                } catch (final IOException e) {
                    responseCode = 400;
                    break;
                }
            } while (responseCode != HttpURLConnection.HTTP_OK && backoff.ॱ());
        }
        return responseCode;
    }

    /**
     * Performs one POST and returns its status. On 200 it parses the body, calls the callback and
     * stores the current uuid.
     */
    private int requestAnalyticsId(final String pnsId, final AnalyticsIdCallback callback) throws MalformedURLException {
        final Uri.Builder urlBuilder = Uri.parse(baseUrl).buildUpon();
        urlBuilder.appendEncodedPath("devices/me/analyticsId");
        final URL url = new URL(urlBuilder.build().toString());

        HttpURLConnection connection = null;
        OutputStreamWriter parameterWriter = null;

        int responseCode = 400;
        try {
            // JSONObject.quote escapes the value, and String.valueOf turns null into the text
            // null. So "abc" yields {"pns_id": "abc"} and a null pnsId yields {"pns_id": "null"}.
            final String postParameters = String.format("{\"pns_id\": %s}", JSONObject.quote(String.valueOf(pnsId)));

            connection = connectionFactory.openConnection(url, tenantId);

            connection.setRequestProperty("Authorization", "Bearer " + settings.getAccessToken());
            connection.setDoOutput(true);
            // A chunk length of 0 selects the default chunk size, so the body is streamed without
            // a Content-Length.
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("POST");

            parameterWriter = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            parameterWriter.write(postParameters);
            parameterWriter.flush();

            responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                final String json = IoUtils.StreamReader.read(connection.getInputStream());

                final JSONObject response = new JSONObject(json);
                // getString throws if analytics_id is absent. That lands in the catch below and
                // skips both the callback and the uuid store.
                final String analyticsId = response.getString("analytics_id");
                callback.setAnalyticsId(analyticsId);

                final String profileName = response.has("profile_name") ? response.getString("profile_name") : null;
                if (profileName != null) {
                    callback.setProfileName(profileName);
                }

                // The uuid is stored only after the callback has run, so a failed parse leaves the
                // next fetch free to try again.
                preferences.putString(PrefKey.CCR_UUID, settings.getUuid());
            }
        } catch (final Exception ignored) {
            // fall back to whatever status the server sent, if any
            responseCode = 400;
            // If the connection was never opened, this null access throws and is swallowed, so 400
            // stands; otherwise the server's status replaces it.
            try {
                responseCode = connection.getResponseCode();
            } catch (final Exception e) {}
        } finally {
            // The connection is disconnected before the writer is closed. Both steps are
            // null-guarded because an early exception can leave either unset.
            if (connection != null) {
                connection.disconnect();
            }

            if (parameterWriter != null) {
                try {
                    parameterWriter.close();
                } catch (final IOException ignored) {}
            }
        }
        return responseCode;
    }

    /**
     * Keys for the preference store; the single constant reports key 0 through getKey.
     */
    enum PrefKey implements Keyed {
        CCR_UUID;

        private final int value;

        PrefKey() {
            this.value = 0;
        }

        @Override
        public final int getKey() {
            return this.value;
        }
    }
}
