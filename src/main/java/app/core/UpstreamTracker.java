package app.core;

import android.content.Context;

import com.google.firebase.messaging.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Static front of the upstream analytics, as DataPipelineTracker calls it: builds one JSON event
 * per call and hands it to UpstreamImplementation, whose queue batches, stores and posts the
 * events, with backoff, to the endpoint the Doorman services name. Sending enabled is passed on as
 * the product_improvement consent: while it is off, the queue takes no new events.
 */
public final class UpstreamTracker {
    static final String TAG = "Upstream.UpstreamTracker";

    public enum Status {
        STARTED, COMPLETED
    }

    private static UpstreamImplementation upstream;
    private static String urlPrefix;
    private static HashMap<String, String> headers;
    private static Tracker tracker = new Tracker();
    private static Status status;

    private UpstreamTracker() {
    }

    /**
     * Builds the pipeline once. Its queue and the device record are made on the pipeline's own
     * thread, before anything submitted later.
     */
    public static synchronized void init(Context context) {
        if (upstream == null) {
            upstream = new UpstreamImplementation();
            upstream.context = context.getApplicationContext();
            upstream.storage = new UpdaterPreferences(upstream.context);
            upstream.executor.submit(upstream.new InitTask(upstream));
            upstream.executor.submit(new DeviceInfoCallable(upstream, upstream.context));
        }
        status = null;
    }

    public static synchronized void configure(String url, HashMap<String, String> hdrs) {
        urlPrefix = url;
        headers = hdrs;
        upstream.setUpstreamEndpoint(url, hdrs);
    }

    public static synchronized void setEnabled(final boolean on) {
        upstream.executor.submit(new Callable<Object>() {
            @Override
            public Object call() throws JSONException {
                upstream.addNamedObject("consent", new JSONObject().put("product_improvement", on));
                return null;
            }
        });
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
            if (data != null) {
                event.put("data", data);
            }
            if (error != null) {
                event.put("error", error.json);
            }
        } catch (JSONException e) {
            Logger2.error(TAG, e.toString());
        }
        upstream.submitEvent(event);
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

    /**
     * The license goes into app_data, which the queue adds to every later event.
     */
    public static synchronized void recordLicense(LicenseInfo info) {
        JSONObject appData = new JSONObject();
        try {
            appData.put("version", info.version);
            appData.put("data", info.data);
        } catch (JSONException e) {
            Logger2.error(TAG, e.toString());
        }
        upstream.executor.submit(new SendAttributesTask(upstream, appData));
    }

    /**
     * The tenant is part of the endpoint URL, so a known endpoint is set again with it.
     */
    public static synchronized void recordTenantLanguage(R.if_ info) {
        upstream.appInfo.ॱ = info.ॱ;
        upstream.appInfo.ˏ = info.ˏ;
        upstream.appInfo.ˎ = info.ˎ;
        upstream.appInfo.ˋ = info.ˋ;
        upstream.appInfo.ˊ = info.ˊ;
        upstream.executor.submit(new CollectApplicationInfoCallable(upstream, upstream.context, info));
        if (urlPrefix != null) {
            upstream.setUpstreamEndpoint(urlPrefix, headers);
        }
    }

    /**
     * Asks the queue to post what it holds now.
     */
    public static synchronized void flush() {
        upstream.executor.submit((Callable<Object>) upstream);
    }
}
