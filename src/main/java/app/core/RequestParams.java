package app.core;

import android.content.Context;

import com.telteno.ms.settings.FsmsUpdateInformation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

/**
 * Where the legacy messages (MessageType) go: all to the update server, each naming its type in
 * the query (MESSAGE=<type>); the rest of the query is the message's own parameters.
 */
public final class RequestParams {
    public final Context context;

    public RequestParams(Context context) {
        this.context = context;
    }

    /** The server URL with the message type, e.g. ".../fsms/update?MESSAGE=mmtRemoteSettingsDownload". */
    public String getBase(MessageType type) {
        return UpdateClient.SERVER_URL + "?MESSAGE=" + type.name();
    }

    /** The query naming this client (its subscription key and app version) for a plain download. */
    public String getPath(MessageType type) {
        Hashtable<String, String> params = new Hashtable<>();
        params.put("KEY", FsmsUpdateInformation.getInstance(context).getKey());
        params.put("VERSION", AdminChecks.getVersion(context));
        return encode(params);
    }

    /** URL-encodes the parameters as "name=value&name=value"; null values are left out. */
    public static String encode(Hashtable<String, String> params) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() == null) {
                    continue;
                }
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query.toString();
    }
}
