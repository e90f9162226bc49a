package app.core;

import android.content.Context;

import com.telteno.ms.settings.FsmsUpdateInformation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

/**
 * HTTP client of the update server. Each request is a GET of SERVER_URL with its values as query
 * parameters: REQUEST (1 activation or update, 2 acknowledgement, 4 update information, 5 update
 * package), TYPE (the request's data), CODE (its argument), KEY (the subscription key the server
 * sent) and VERSION (the app's). Answers are XML (read by ComponentHelper) or the package bytes;
 * the status of the last answer is kept in response.
 */
public final class UpdateClient {
    /** The update server; its host resolves like every other (stubs/hosts under test). */
    public static final String SERVER_URL = "https://update.example/fsms/update";
    private static final int TIMEOUT = 30000;

    private final Context context;
    public final Response response = new Response();

    public UpdateClient(Context context) {
        this.context = context;
    }

    public static final class Request {
        public final int type;
        public Object data;
        public String argument;

        public Request(int type) {
            this.type = type;
        }
    }

    public static final class Response {
        /** HTTP status of the last answer, 0 before the first. */
        public int statusCode;
    }

    /** Sends the request; the answer's body on status 200, otherwise null. */
    public InputStream send(Request request) throws IOException {
        Hashtable<String, String> params = new Hashtable<>();
        params.put("REQUEST", String.valueOf(request.type));
        if (request.data != null) {
            params.put("TYPE", request.data.toString());
        }
        if (request.argument != null) {
            params.put("CODE", request.argument);
        }
        String key = FsmsUpdateInformation.getInstance(context).getKey();
        if (!key.isEmpty()) {
            params.put("KEY", key);
        }
        params.put("VERSION", AdminChecks.getVersion(context));
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_URL + "?" + encode(params)).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        synchronized (response) {
            response.statusCode = connection.getResponseCode();
            if (response.statusCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }
        }
        return connection.getInputStream();
    }

    /** Tells the server that the properties it sent (for an activation or an update) were taken. */
    public InputStream applyUpdate(boolean activation, Hashtable<String, String> properties) throws IOException {
        Request request = new Request(2);
        request.data = activation ? "activated" : "updated";
        request.argument = properties.get("version");
        return send(request);
    }

    /** Copies what one read gives; the byte count, or -1 at the end of the stream. */
    public int copyChunk(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count = in.read(buffer);
        if (count > 0) {
            out.write(buffer, 0, count);
        }
        return count;
    }

    private static String encode(Hashtable<String, String> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return query.toString();
    }
}
