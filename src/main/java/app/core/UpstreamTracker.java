package app.core;

import android.content.Context;

import com.google.firebase.messaging.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static front of the upstream analytics: builds one JSON record per call and posts the pending
 * records, in order, to the endpoint the Doorman services name, while sending is enabled.
 */
public final class UpstreamTracker {
    static final String TAG = "Upstream.UpstreamTracker";

    public enum Status {
        STARTED, COMPLETED
    }

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final List<JSONObject> pending = new ArrayList<>();
    private static final R.if_ appInfo = new R.if_();
    private static String urlPrefix;
    private static HashMap<String, String> headers;
    private static boolean enabled;
    private static Tracker tracker = new Tracker();
    private static Status status;
    private static LicenseInfo license;

    private UpstreamTracker() {
    }

    public static void init(Context context) {
        status = null;
    }

    public static synchronized void configure(String url, HashMap<String, String> hdrs) {
        urlPrefix = url;
        headers = hdrs;
        flush();
    }

    public static synchronized void setEnabled(boolean on) {
        enabled = on;
        flush();
    }

    public static synchronized void start() {
        status = Status.STARTED;
        send("session_start", null, null, false);
    }

    public static synchronized void finish() {
        send("session_" + String.valueOf(status).toLowerCase(Locale.US), null, null, true);
    }

    public static synchronized void setTracker(Tracker t) {
        tracker = t;
    }

    public static synchronized void setStatus(Status s) {
        status = s;
    }

    public static void send(String type) {
        send(type, null, null, false);
    }

    public static synchronized void send(String type, JSONObject data, ErrorData error, boolean urgent) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", type);
            event.put("tracker", tracker.id);
            event.put("time", System.currentTimeMillis());
            if (data != null) {
                event.put("data", data);
            }
            if (error != null) {
                event.put("error", error.json);
            }
        } catch (JSONException e) {
            Logger2.error(TAG, e.toString());
        }
        pending.add(event);
        if (urgent) {
            flush();
        }
    }

    public static void send(List counters, List<UpstreamRecord.Gauge> gauges) {
        JSONObject data = new JSONObject();
        try {
            JSONArray list = new JSONArray();
            for (Object counter : counters) {
                list.put(((UpstreamRecord.Counter) counter).toJson());
            }
            data.put("counters", list);
            list = new JSONArray();
            for (UpstreamRecord.Gauge gauge : gauges) {
                list.put(gauge.toJson());
            }
            data.put("gauges", list);
        } catch (JSONException e) {
            Logger2.error(TAG, e.toString());
        }
        send("metrics", data, null, false);
    }

    public static void send(InstallEvent.Payload payload) {
        JSONObject data = new JSONObject();
        try {
            data.put("referrer", payload.referrer);
        } catch (JSONException e) {
        }
        send(payload.type, data, null, true);
    }

    public static void record(String view, String element, JSONObject data) {
        send(view + ":" + element, data, null, false);
    }

    public static void recordTap(String view, String element, JSONObject data) {
        send(view + ":" + element + ":tap", data, null, false);
    }

    public static void recordView(String view, JSONObject data) {
        send("msclient:view:" + view, data, null, false);
    }

    public static void reportError(ErrorData error) {
        send("error", null, error, true);
    }

    public static synchronized void recordLicense(LicenseInfo info) {
        license = info;
    }

    public static synchronized void recordTenantLanguage(R.if_ info) {
        appInfo.ॱ = info.ॱ;
        appInfo.ˏ = info.ˏ;
        appInfo.ˎ = info.ˎ;
    }

    /**
     * Posts every pending record in one request, on the sending thread. Records stay pending
     * while sending is off, no endpoint is known or the post fails.
     */
    public static synchronized void flush() {
        if (!enabled || urlPrefix == null || pending.isEmpty()) {
            return;
        }
        final List<JSONObject> batch = new ArrayList<>(pending);
        pending.clear();
        final String url = String.format(Locale.US, "%s/tenant/%s/topic/analytics/contentformat/base-v2-client",
                urlPrefix, appInfo.ˏ);
        final Map<String, String> hdrs = headers;
        final JSONObject body = new JSONObject();
        try {
            JSONObject app = new JSONObject();
            app.put("source", appInfo.ॱ);
            app.put("tenant_id", appInfo.ˏ);
            app.put("language", appInfo.ˎ);
            body.put("app", app);
            if (license != null) {
                JSONObject lic = new JSONObject();
                lic.put("version", license.version);
                lic.put("data", license.data);
                body.put("license", lic);
            }
            body.put("events", new JSONArray(batch));
        } catch (JSONException e) {
            Logger2.error(TAG, e.toString());
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    if (hdrs != null) {
                        for (Map.Entry<String, String> header : hdrs.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    out.close();
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    if (code / 100 != 2) {
                        throw new java.io.IOException("HTTP " + code);
                    }
                } catch (Exception e) {
                    Logger2.error(TAG, e.toString());
                    synchronized (UpstreamTracker.class) {
                        pending.addAll(0, batch);
                    }
                }
            }
        });
    }
}
