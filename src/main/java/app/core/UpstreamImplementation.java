/*
 * Front end of the upstream pipeline: it holds the app attributes and passes endpoint settings,
 * events and flush requests to an UpstreamQueue. That work goes through a single-thread executor,
 * so queue work runs in submission order on one thread. InitTask builds the ConnectivityReceiver
 * and the queue, and wires a listener that turns network changes into a "network" attribute; tasks
 * that use upstreamQueue rely on it having already run. Attribute changes from addObject and
 * addNamedObject reach the queue as a copied snapshot through updateConsent, but only once the
 * queue exists.
 */
package app.core;

import android.content.Context;

import com.google.firebase.messaging.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

final class UpstreamImplementation implements UpstreamCallback, Callable<Object> {

    final static String TAG = "Upstream.UpstreamImplementation";

    Context context = null;
    UpstreamQueue upstreamQueue = null;
    Storage storage = null;
    final R.if_ appInfo = new R.if_();
    final Tracker tracker = new Tracker();
    ConnectivityReceiver connectivityReceiver = null;
    boolean ready = false;
    private boolean debugEnabled = false;
    /**
     * Accumulated app attributes. addObject and addNamedObject change this on whatever thread
     * calls them, and copies of it are handed to the queue.
     */
    private final JSONObject attributes = new JSONObject();

    /**
     * One worker thread, so submitted tasks run one at a time in the order they were submitted.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Constructor.
     */
    public UpstreamImplementation() {
    }

    /**
     * Sets the upstream endpoint URL.
     *
     *  @param urlPrefix the prefix of the endpoint URL
     *  @param headers the headers to send with each request
     */
    public boolean setUpstreamEndpoint(final String urlPrefix, final HashMap<String, String> headers) {
        // A null prefix is rejected at once. A true result only means the endpoint was queued,
        // since the queue receives it later on the executor.
        if (urlPrefix == null) {
            return false;
        }

        // For a prefix p, the URL becomes p/tenant/ followed by appInfo.ˏ and then the fixed
        // analytics path.
        String urlString = String.format(Locale.US, "%s/tenant/%s/topic/analytics/contentformat/base-v2-client",
                urlPrefix,
                appInfo.ˏ);
        final URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException ex) {
            Logger2.error(TAG, ex.toString());
            Logger2.error(TAG, android.util.Log.getStackTraceString(ex));
            return false;
        }
        Callable<Object> task = new Callable<Object>() {
            private SSLSocketFactory sslSocketFactory = null;
            @Override
            public Object call() {
                // Headers are set before the endpoint so that the post scheduled by setEndpoint
                // already carries them; setHeaders schedules nothing while the queue has no URL
                // yet.
                upstreamQueue.setHeaders(headers);
                upstreamQueue.setEndpoint(url, sslSocketFactory);
                return null;
            }
        };
        this.executor.submit(task);
        return true;
    }

    /**
     * Appends a copy of an event to the upstream queue.
     * @param jsonObject the event JSON object
     */
    public void submitEvent(JSONObject jsonObject) {
        try {
            // Round-tripping through a string makes a deep copy, so later changes by the caller do
            // not reach the queued event, and the queue can add keys to the copy. A parse failure
            // is logged and the event is dropped.
            final JSONObject copy = new JSONObject(jsonObject.toString());
            Callable<Object> task = new Callable<Object>() {
                @Override
                public Object call() {
                    upstreamQueue.addEvent(copy);
                    return null;
                }
            };
            executor.submit(task);
        } catch (JSONException ex) {
            Logger2.error(TAG, ex.toString());
            Logger2.error(TAG, android.util.Log.getStackTraceString(ex));
        }
    }

    /**
     * Add an object to the app attributes.
     * @param obj the object to merge into the app attributes
     */
    @Override
    public void addObject(JSONObject obj) throws JSONException {
        // Only when merge reports a change and the queue already exists is a string-copied
        // snapshot of all attributes sent to the queue as its new consent data.
        boolean attributesUpdated = JsonMerger.merge(obj, this.attributes, true);
        if (attributesUpdated && upstreamQueue != null) {
            upstreamQueue.updateConsent(new JSONObject(attributes.toString()));
        }
    }

    /**
     * Add a named object to the app attributes.
     * @param name the name for the object to be added
     * @param obj the object to be added
     */
    @Override
    public void addNamedObject(String name, JSONObject obj) throws JSONException {
        boolean attributesUpdated = false;
        // An existing name is replaced only when JsonMerger.equal finds the new object different.
        // An absent name is added unless obj is null. In every other case nothing is sent to the
        // queue.
        if (this.attributes.has(name)) {
            if (!JsonMerger.equal(obj, this.attributes.get(name))) {
                this.attributes.put(name, obj);
                attributesUpdated = true;
            }
        } else {
            if (obj != null) {
                this.attributes.put(name, obj);
                attributesUpdated = true;
            }
        }
        if (attributesUpdated && upstreamQueue != null) {
            upstreamQueue.updateConsent(new JSONObject(attributes.toString()));
        }
    }

    /**
     * Forces the current requests to be scheduled for sending.
     */
    @Override
    public Object call() {
        // A forced schedule skips the batch-size minimum, but it still needs an endpoint and still
        // waits for any post that is already scheduled.
        this.upstreamQueue.schedulePost(true);
        return null;
    }

    final class InitTask implements Callable<Object> {

        final UpstreamImplementation upstream;

        public InitTask(UpstreamImplementation upstream) {
            this.upstream = upstream;
        }

        @Override
        public Object call() {
            // Uses the outer instance's context, which must be set before this task runs.
            upstream.connectivityReceiver = new ConnectivityReceiver(context);
            // The queue's constructor registers its own connection listener, so that listener sits
            // ahead of the one added below and runs first on every change.
            upstream.upstreamQueue = new UpstreamQueue(
                    storage, "0.0.0-SNAPSHOT", upstream.connectivityReceiver);

            ConnectivityReceiver.ConnectionListener connectionListener =
                    new ConnectivityReceiver.ConnectionListener() {
                        @Override
                        public void onConnectionChanged(boolean connected, String connectionType, String carrier) {
                            try {
                                JSONObject json = new JSONObject();
                                // For carrier "X" and type "WIFI" this builds
                                // {"network":{"carrier":"X","connection":"WIFI"}}. A null type
                                // leaves out "connection", because org.json's put with a null
                                // value removes the key.
                                JSONObject networkJson = new JSONObject();
                                networkJson.put("carrier", carrier);
                                networkJson.put("connection", connectionType);
                                json.put("network", networkJson);
                                // Modify state on the executor thread.
                                executor.submit(new Callable<Object>() {
                                    @Override
                                    public Object call() throws JSONException {
                                        upstream.addObject(json);
                                        return null;
                                    }
                                });
                            } catch (JSONException e) {
                                Logger2.error(TAG, e.toString());
                                Logger2.error(TAG, android.util.Log.getStackTraceString(e));
                            }
                        }
                    };
            connectivityReceiver.listeners.add(connectionListener);
            return null;
        }
    }
}
