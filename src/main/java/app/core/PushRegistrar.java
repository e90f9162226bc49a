/*
 * Sends this device's push token to the registrar's "subscribe" address as a UTF-8 form post
 * carrying the token, the platform "GCM" and the application name. Poster carries the request over
 * HttpURLConnection on the calling thread, reads the whole answer and hands it, rebuilt as an
 * Apache response, to RegistrarResponseHandler. That handler writes the token into the preferences
 * this class opens, then passes the body to the callback. A failed connection or read goes to the
 * callback's onError instead.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * Client of the push registrar: subscribes this device's push token for an application and keeps
 * the token it registered in its preferences ("deviceToken").
 */
public final class PushRegistrar {
    public final SharedPreferences preferences;
    public final String registrarUrl;
    public final Poster httpClient = new Poster();
    private final String application;

    public PushRegistrar(Context context, String registrarUrl, String application) {
        // Private to the app; RegistrarResponseHandler writes "deviceToken" through this field.
        this.preferences = context.getSharedPreferences("push_registrar", Context.MODE_PRIVATE);
        this.registrarUrl = registrarUrl;
        this.application = application;
    }

    /** Subscribes the token; the callback gets the push client id the registrar answers with. */
    public void register(final String deviceToken, final RegistrationCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("device_token", deviceToken);
        params.put("platform", "GCM");
        params.put("application", application);
        // Blocks until the answer has been handled, so register must not run on the main thread.
        httpClient.execute(RequestBuilder.createPost(RequestBuilder.buildUrl(registrarUrl, "subscribe"), params),
                new RegistrarResponseHandler(this, callback, deviceToken));
    }

    /**
     * Sends a request over the platform's HTTP connection (Android keeps only fragments of Apache
     * HttpClient); a failure to reach the registrar goes to the handler's callback.
     */
    public static final class Poster {
        public void execute(HttpUriRequest request, RegistrarResponseHandler handler) {
            try {
                HttpURLConnection conn = (HttpURLConnection) request.getURI().toURL().openConnection();
                conn.setRequestMethod(request.getMethod());
                // Only requests that can enclose an entity, such as this POST, send a body.
                HttpEntity body = request instanceof HttpEntityEnclosingRequest ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", body.getContentType().getValue());
                    try (OutputStream out = conn.getOutputStream()) {
                        body.writeTo(out);
                    }
                }
                int code = conn.getResponseCode();
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                // Statuses of 400 and above are read from the error stream, which may be null; in
                // that case the body is empty.
                InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                if (in != null) {
                    try {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            answer.write(buffer, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                }
                // The status and the full body are wrapped so the handler can read them as it
                // would any Apache response.
                BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, conn.getResponseMessage());
                response.setEntity(new ByteArrayEntity(answer.toByteArray()));
                handler.handleResponse(response);
            } catch (IOException e) {
                // This also catches an IOException that handleResponse throws while it reads the
                // body.
                handler.callback.onError(e);
            }
        }
    }
}
