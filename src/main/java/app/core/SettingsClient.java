package app.core;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.base.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Registers the push id on the node and fetches merged settings. The ETag, push id and client id
 * are cached in the store across instances.
 */
public final class SettingsClient {
    private final String baseUrl;
    private final AuthProvider session;
    private final PrefStore<SettingsKey> store;
    private final TlsConnectionFactory connectionFactory;
    private final String userAgent;
    private final R.aux requestConfig;

    public SettingsClient(String service, AuthProvider auth, PrefStore<SettingsKey> store, TlsConnectionFactory factory, String userAgent, R.aux requestConfig) {
        this.baseUrl = service;
        this.session = auth;
        this.connectionFactory = factory;
        this.userAgent = userAgent;
        this.requestConfig = requestConfig;
        this.store = store;

        String oldId = this.store.getString(SettingsKey.CLIENT_UUID);
        String newId = this.session.getUuid();
        // A different client invalidates the cached ETag and the registered push id.
        if (!TextUtils.isEmpty(oldId) && !oldId.equals(newId)) {
            this.store.put(SettingsKey.ETAG, null, String.class);
            this.store.put(SettingsKey.PNS_ID, null, String.class);
        }

        // The current client id is always stored, so the next construction compares against it. An
        // empty stored id, as on first run, clears nothing.
        this.store.putString(SettingsKey.CLIENT_UUID, newId);
    }

    /**
     * Returns 304 with no request when nodeId equals the stored push id. Otherwise it returns an
     * HTTP status, the refresh status if getting a token fails, or 400 on IOException. nodeId must
     * not be null.
     */
    public final int sendPushId(String nodeId) {
        int code = 200;
        String oldNodeId = this.store.getString(SettingsKey.PNS_ID);
        if (nodeId.equals(oldNodeId)) {
            // Already registered with this push id.
            code = 304;
        } else {
            // With no access token, get one first. Any refresh result other than 200 is returned
            // unchanged.
            if (TextUtils.isEmpty(this.session.getAccessToken())) {
                code = this.session.refreshToken();
            }
            if (200 == code) {
                R.if_ retryChecker = new R.if_();
                try {
                    do {
                        code = this.patchNode(nodeId);
                        // A 401 gets one token refresh and one immediate retry in the same pass.
                        // If the refresh fails, the 401 is returned.
                        if (401 == code) {
                            int refreshCode = this.session.refreshToken();
                            if (200 != refreshCode) {
                                return code;
                            }
                            code = this.patchNode(nodeId);
                        }
                    } while (code != 204 && retryChecker.ॱ());
                    return code;
                } catch (IOException e) {
                    return 400;
                }
            } else {
                return code;
            }
        }
        return code;
    }

    /**
     * Uses the same token and retry scheme as sendPushId, but 200 and 304 both end the loop.
     */
    public final int fetchSettings(JsonCallback callback, boolean forceRefresh) {
        int code = 200;
        if (TextUtils.isEmpty(this.session.getAccessToken())) {
            code = this.session.refreshToken();
        }
        if (200 == code) {
            R.if_ retryChecker = new R.if_();
            try {
                do {
                    code = this.requestSettings(callback, forceRefresh);
                    if (401 == code) {
                        int refreshCode = this.session.refreshToken();
                        if (200 != refreshCode) {
                            return code;
                        }
                        code = this.requestSettings(callback, forceRefresh);
                    }
                } while (code != 200 && code != 304 && retryChecker.ॱ());
                return code;
            } catch (IOException e) {
                return 400;
            }
        } else {
            return code;
        }
    }

    private int patchNode(String nodeId) throws MalformedURLException {
        int code;
        HttpURLConnection conn = null;

        Uri uri = Uri.parse(this.baseUrl);
        uri = uri.buildUpon().appendPath("node").build();

        String body;
        URL url;
        url = new URL(uri.toString());
        // %1s is a minimum width of 1, so nodeId goes in unpadded: "abc" gives {"pns_id": "abc"}.
        body = String.format("{\"pns_id\": \"%1s\"}", nodeId);

        OutputStreamWriter writer = null;
        try {
            conn = this.connectionFactory.openConnection(url, userAgent);

            String accessToken = session.getAccessToken();
            conn.setRequestProperty("Authorization", new StringBuilder("Bearer ").append(accessToken).toString());

            conn.setDoOutput(true);
            // 0 selects the default chunk size, so the body length need not be known up front.
            conn.setChunkedStreamingMode(0);
            conn.setRequestProperty("Content-Type", "application/json");
            // PATCH is tunnelled through POST.
            conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            conn.setRequestMethod("POST");

            writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            writer.write(body);
            writer.flush();

            code = conn.getResponseCode();
            // Only a 204 stores the push id, so a later call with the same id returns 304 without
            // a request.
            if (code == 204) {
                this.store.putString(SettingsKey.PNS_ID, nodeId);
            }
        } catch (Exception e) {
            // If the response already arrived, its real status replaces 400. If conn is still
            // null, the inner catch keeps 400.
            code = 400;
            try {
                code = conn.getResponseCode();
            } catch (Exception ignored) {
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
        return code;
    }

    private int requestSettings(JsonCallback callback, boolean forceRefresh) throws MalformedURLException {
        int code;
        HttpURLConnection conn = null;

        Uri uri = Uri.parse(this.baseUrl).buildUpon()
                .appendPath("settings").appendQueryParameter("view", "merged").build();
        URL url = new URL(uri.toString());

        try {
            conn = this.connectionFactory.openConnection(url, userAgent);

            String token = this.session.getAccessToken();
            conn.setRequestProperty("Authorization", new StringBuilder("Bearer ").append(token).toString());
            String etag = this.store.getString(SettingsKey.ETAG);
            // If the ETag matches, the server answers 304 with no body, and the callback is not
            // called.
            if (!forceRefresh && !TextUtils.isEmpty(etag)) {
                conn.setRequestProperty("If-None-Match", etag);
            }

            code = conn.getResponseCode();
            if (code == 200) {
                InputStream contentIS = conn.getInputStream();
                String jsonStr = IoUtils.StreamReader.read(contentIS);
                JSONObject jsonObj = new JSONObject(jsonStr);
                // Only the "data" object is passed on. If parsing or the callback throws, the
                // catch returns the status already read, usually 200, and the ETag is not updated.
                callback.onJsonReceived(jsonObj.getJSONObject("data").toString());

                String newETag = conn.getHeaderField("ETag");
                // The ETag is stored only after the callback returns. A failed callback therefore
                // keeps the previous ETag.
                this.store.putString(SettingsKey.ETAG, newETag);
            } else if (code >= 400) {
                InputStream error = conn.getErrorStream();
                // The error body is read and discarded.
                IoUtils.StreamReader.read(error);
            }
        } catch (Exception e) {
            code = 400;
            try {
                code = conn.getResponseCode();
            } catch (Exception ignored) {
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return code;
    }

    /**
     * Each constant's int is the key returned by getKey.
     */
    enum SettingsKey implements Keyed {
        PNS_ID(0), ETAG(1), CLIENT_UUID(2);

        private final int value;

        SettingsKey(int value) {
            this.value = value;
        }

        @Override
        public final int getKey() {
            return this.value;
        }
    }
}
