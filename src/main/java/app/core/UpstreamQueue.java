/*
 * Buffers analytics events, groups them into PendingRequest batches, keeps them in Storage across
 * restarts, and schedules BatchPoster runs that post them to the configured URL, waiting longer
 * after each failure. Events enter pendingEvents through addEvent, move into currentBatch, and
 * move on into pendingRequestList as batches close. persistState writes loose events and the open
 * batch as one JSON array, and writes the request list as Base64 of Java serialization. Posts run
 * on a private single-thread scheduler; each BatchPoster gets this instance as its PostListener,
 * whose nextRequest, removeRequest and onPostResult serve and update the request list. Most
 * methods synchronize on the instance, so the scheduler, connectivity callbacks and callers share
 * one lock.
 */
package app.core;

import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import app.core.SmsRetrieverRegistrar.PendingRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UpstreamQueue implements BatchPoster.PostListener {

    private static final String TAG = "Upstream.UpstreamQueue";
    private static final String EVENT_TAG = "Upstream.UpstreamEvent";
    private static final String PENDING_REQUESTS_TAG = "Upstream.PendingRequestList";
    private static final String PERSISTENT_MARKETING_INFO_KEY = "persistentMarketingInfo";
    private static final String PENDING_EVENTS_KEY = "pendingEvents";
    private static final String PENDING_REQUEST_LIST_KEY = "pendingRequests";
    /**
     * Seconds to wait before posting a batch smaller than minBatchSize anyway.
     */
    private static final long DEFAULT_BATCH_FLUSH_DELAY = 300L;
    /**
     * A pending post due more than this many seconds away is cancelled and rerun at once when
     * connectivity returns.
     */
    private static final long NETWORK_AVAILABLE_DELAY_THRESHOLD = 10L;
    /**
     * Upper bound, in seconds, for the retry delay.
     */
    private static final long ONE_HOUR = 3600L;

    private final Storage storage;
    private final String version;
    private final ConnectivityReceiver connectivityReceiver;
    private final PendingRequestList pendingRequestList = new PendingRequestList();
    /**
     * The open batch that is still taking events. Its events are persisted together with the loose
     * events, not in the request list.
     */
    private PendingRequest currentBatch = new PendingRequest(null);
    private final LinkedList<UpstreamEvent> pendingEvents = new LinkedList<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private JSONObject marketingInfo = null;
    private JSONObject appData = null;
    private URL url = null;
    private HashMap<String, String> headers = null;
    private SSLSocketFactory sslSocketFactory = null;
    private JSONObject consentData = new JSONObject();
    /**
     * Seconds to wait before the next post. It is 0 after a reset and grows in onPostResult after
     * failures.
     */
    private long currentDelay = 0;
    private int failureCount = 0;
    private int minBatchSize = 1;
    private long flushDelay = DEFAULT_BATCH_FLUSH_DELAY;
    private boolean productImprovementConsent = true;
    /**
     * Non-null while a post is scheduled or running. schedulePost refuses to add a second one
     * until onPostResult clears it.
     */
    private ScheduledFuture<Object> postFuture = null;
    /**
     * Not cleared when it fires. The forced schedulePost it runs cancels and clears it only if it
     * goes on to schedule a post.
     */
    private ScheduledFuture<?> flushFuture = null;
    private Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            schedulePost(true);
        }
    };

    private static final TimeUnit postTimeUnit = TimeUnit.SECONDS;

    /**
     * Constructor.
     */
    public UpstreamQueue(Storage storage,
                         String version,
                         ConnectivityReceiver connectivityReceiver) {
        this.storage = storage;
        this.version = version;
        this.connectivityReceiver = connectivityReceiver;

        ConnectivityReceiver.ConnectionListener connectionListener =
                new ConnectivityReceiver.ConnectionListener() {
                    @Override
                    public void onConnectionChanged(final boolean connected, final String networkType, final String carrier) {
                        // Only the change to connected matters; losing the connection is ignored.
                        if (connected) synchronized (UpstreamQueue.this) {
                            if (postFuture != null && !postFuture.isDone()) {
                                // Example: after three failures a retry is due in 90 seconds, so
                                // it is cancelled, and the RESET result zeroes the failure count
                                // and delay and schedules a new post with no delay. A post due in
                                // 5 seconds is left alone. cancel(false) does not interrupt a
                                // poster that is already running.
                                long delay = postFuture.getDelay(postTimeUnit);
                                if (delay > NETWORK_AVAILABLE_DELAY_THRESHOLD) {
                                    Logger2.info(TAG, "connectivity change, rescheduling next post");
                                    postFuture.cancel(false);
                                    onPostResult(Result.RESET);
                                }
                            }
                            // If no post was pending, this starts one when events are waiting.
                            // After the reset above it returns early, because onPostResult has
                            // already scheduled a post.
                            schedulePost(true);
                        }
                    }
                };
        connectivityReceiver.listeners.add(connectionListener);
        // Restores events, marketing info and requests saved by earlier instances before any new
        // event is accepted.
        restoreState();
    }

    /**
     * Appends an upstream event to the queue.
     * @param json the event JSON object
     */
    public void addEvent(JSONObject json) {
        try {
            synchronized (this) {
                // An event still goes through when product_improvement consent is withheld if it
                // carries consent.force_send set to true.
                boolean forceSend = json.has("consent") &&
                        json.getJSONObject("consent").optBoolean("force_send", false);
                if (!productImprovementConsent && !forceSend) {
                    return;
                }
                // The newest marketing object wins and is persisted. Events without one inherit
                // it, including after a restart.
                if (json.has("marketing")) {
                    marketingInfo = json.getJSONObject("marketing");
                    String str = marketingInfo.toString();
                    storage.putString(PERSISTENT_MARKETING_INFO_KEY, str);
                } else if (marketingInfo != null) {
                    json.put("marketing", marketingInfo);
                }

                if (appData != null) {
                    json.put("app_data", appData);
                }

                // The event gets the current consent data. persistState(true) moves valid events
                // into batches at once, so flushIfReady counts them.
                UpstreamEvent event = new UpstreamEvent(json, consentData);
                Logger2.info(TAG, "add event: " + event.toString());
                pendingEvents.add(event);
                persistState(/*moveEvents=*/true);
                flushIfReady();
            }
        } catch (JSONException e) {
            Logger2.error(TAG, e.toString());
            Logger2.error(TAG, Log.getStackTraceString(e));
        }
    }

    public void updateConsent(JSONObject json) {
        synchronized (this) {
            consentData = json;
            // A consent object without product_improvement means true. With no consent key at all,
            // the previous flag stays.
            if (json.has("consent")) {
                try {
                    productImprovementConsent =
                            json.getJSONObject("consent").optBoolean("product_improvement", true);
                } catch (JSONException e) {
                    Logger2.error(TAG, e.toString());
                    Logger2.error(TAG, Log.getStackTraceString(e));
                }
            }
            Iterator<UpstreamEvent> it = pendingEvents.iterator();
            while (it.hasNext()) {
                UpstreamEvent event = it.next();
                boolean containsConsent = event.getConsent() != null;
                // An event's own consent flag takes precedence, and false drops the event. Events
                // without a flag are dropped while product improvement consent is off. Only events
                // still in pendingEvents are checked; those already in currentBatch or the request
                // list stay as they are.
                if ((containsConsent && !event.getConsent()) ||
                        (!containsConsent && !productImprovementConsent)) {
                    it.remove();
                    continue;
                }
                try {
                    JsonMerger.merge(json, event.json, false);
                } catch (JSONException e) {
                    Logger2.error(EVENT_TAG, e.toString());
                    Logger2.error(EVENT_TAG, Log.getStackTraceString(e));
                }
            }

            persistState(/*moveEvents=*/true);
            flushIfReady();
        }
    }

    public synchronized void setAppData(JSONObject json) {
        appData = json;
    }

    public synchronized void setEndpoint(URL url, SSLSocketFactory sslSocketFactory) {
        this.url = url;
        this.sslSocketFactory = sslSocketFactory;
        schedulePost(true);
    }

    public synchronized void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
        schedulePost(true);
    }

    private void loadPendingEvents(String jsonString, LinkedList<UpstreamEvent> targetList) {
        synchronized (this) {
            // The target is cleared first. A parse error part way through keeps the events read
            // before it.
            targetList.clear();
            try {
                JSONArray array = new JSONArray(jsonString);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    UpstreamEvent event = new UpstreamEvent(json);
                    targetList.add(event);
                }
            } catch (JSONException e) {
                Logger2.error(TAG, e.toString());
            }
        }
    }

    /**
     * Loose events come first, then batch events, all in one array; two null lists give an empty
     * array.
     */
    private synchronized String serializeEvents(LinkedList<UpstreamEvent> events, LinkedList<UpstreamEvent> batchEvents) {
        JSONArray array = new JSONArray();
        if (events != null) {
            Iterator<UpstreamEvent> iterator = events.iterator();
            while (iterator.hasNext()) {
                UpstreamEvent event = iterator.next();
                array.put(event.json);
            }
        }
        if (batchEvents != null) {
            Iterator<UpstreamEvent> iterator = batchEvents.iterator();
            while (iterator.hasNext()) {
                UpstreamEvent event = iterator.next();
                array.put(event.json);
            }
        }
        return array.toString();
    }

    private synchronized void moveEventsToRequest() {
        Iterator<UpstreamEvent> iterator = pendingEvents.iterator();
        while (iterator.hasNext()) {
            UpstreamEvent event = iterator.next();
            // Invalid events stay in pendingEvents and are tried again on every later move.
            if (event.isValid()) {
                // When the open batch does not take the event, that batch is closed into the
                // request list and a new batch starts with this event, so no event is lost at a
                // batch boundary.
                if (!currentBatch.addEvent(event)) {
                    pendingRequestList.addRequest(currentBatch);
                    currentBatch = new PendingRequest(event);
                }
                iterator.remove();
            }
        }
    }

    private void restoreState() {
        synchronized (this) {
            // The stored loose events include those that were in the open batch when they were
            // saved, so they come back through pendingEvents and are re-batched at the end.
            String serializedEvents = storage.getString(
                    PENDING_EVENTS_KEY, "[]");
            loadPendingEvents(serializedEvents, pendingEvents);
            try {
                String jsonString = storage.getString(PERSISTENT_MARKETING_INFO_KEY, "");
                if (!jsonString.isEmpty()) {
                    marketingInfo = new JSONObject(jsonString);
                }
            } catch (JSONException e) {
                Logger2.error(TAG, e.toString());
            }
            String serializedRequests = storage.getString(PENDING_REQUEST_LIST_KEY, "");
            if (!serializedRequests.isEmpty()) {
                ObjectInputStream stream = null;
                try {
                    stream = new ObjectInputStream(new ByteArrayInputStream(
                            Base64.decode(serializedRequests, Base64.DEFAULT)));
                    LinkedList<PendingRequest> requests = (LinkedList<PendingRequest>) stream.readObject();
                    pendingRequestList.requests.addAll(requests);
                    pendingRequestList.updateEventCount();
                } catch (Exception e) {
                    Logger2.error(PENDING_REQUESTS_TAG, e.toString());
                    Logger2.error(PENDING_REQUESTS_TAG, Log.getStackTraceString(e));
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            Logger2.error(PENDING_REQUESTS_TAG, e.toString());
                            Logger2.error(PENDING_REQUESTS_TAG, Log.getStackTraceString(e));
                        }
                    }
                }
                // Storage already holds this list, so it is marked clean to avoid rewriting it on
                // the next persist. The flag is cleared even when decoding failed.
                pendingRequestList.dirty = false;
            }
            // Restored loose events are batched after the saved requests, so the older requests
            // stay first in line.
            moveEventsToRequest();
        }
    }

    private synchronized void persistState(boolean moveEventsToRequests) {
        if (moveEventsToRequests) {
            moveEventsToRequest();
        }

        String serializedEvents = serializeEvents(
                pendingEvents,
                currentBatch.events);
        storage.putString(PENDING_EVENTS_KEY, serializedEvents);

        // The request list is rewritten only after it has changed, while the loose-event array is
        // written every time.
        if (pendingRequestList.dirty) {
            storage.putString(PENDING_REQUEST_LIST_KEY,
                    pendingRequestList.serialize());
        }
    }

    private synchronized void flushIfReady() {
        // Not forced, so a batch smaller than minBatchSize waits for the flush timer.
        schedulePost(/*force=*/false);
    }

    public synchronized void schedulePost(boolean force) {

        // Events waiting to be sent: those in closed requests plus those in the open batch.
        int pendingEvents = pendingRequestList.pendingEventCount +
                currentBatch.events.size();

        // Nothing to do without an endpoint, while a post is scheduled or running, or when no
        // events are waiting.
        if (url == null ||
                postFuture != null ||
                pendingEvents == 0) {
            return;
        }

        // An unforced call with fewer events than minBatchSize only arms the flush timer, once,
        // for flushDelay seconds. The timer's forced call then posts whatever is waiting.
        if (!force && pendingEvents < minBatchSize) {
            if (flushFuture == null && flushDelay > 0) {
                flushFuture = scheduler.schedule(flushRunnable, flushDelay, TimeUnit.SECONDS);
            }
            return;
        }

        if (flushFuture != null) {
            flushFuture.cancel(false);
            flushFuture = null;
        }

        // The poster captures the current url, headers and socket factory. Later changes to them
        // apply only to the next poster.
        BatchPoster poster = new BatchPoster(this, url, version, sslSocketFactory, headers);
        Logger2.info(TAG, String.format(Locale.US, "schedule posting batch, delay: %d", currentDelay));
        // The delay is in seconds: 0 normally, or the backoff set by onPostResult.
        postFuture = scheduler.schedule(poster, currentDelay, postTimeUnit);
    }

    @Override
    public synchronized PendingRequest nextRequest() {
        // The open batch is closed only when no other request is waiting, so older requests are
        // always served first.
        if (pendingRequestList.requests.size() == 0) {
            if (currentBatch.events.size() == 0) {
                return null;
            }
            pendingRequestList.addRequest(currentBatch);
            currentBatch = new PendingRequest(null);
        }
        // The head is returned but not removed, so the same request comes back until removeRequest
        // takes it out.
        return pendingRequestList.requests.getFirst();
    }

    @Override
    public boolean isNetworkAvailable() {
        NetworkInfo info = this.connectivityReceiver.connectivityManager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    @Override
    public void removeRequest(PendingRequest request) {
        synchronized (UpstreamQueue.this) {
            Logger2.info(TAG, String.format(Locale.US, "Removing request with %d events from the queue", request.events.size()));
            // Marked dirty so that persistState rewrites the stored list. persistState(false)
            // leaves loose events where they are.
            pendingRequestList.dirty = true;
            pendingRequestList.requests.remove(request);
            pendingRequestList.updateEventCount();
            Logger2.info(PENDING_REQUESTS_TAG, String.format(Locale.US,
                    "Removed pending request from the queue (now has %d events)",
                    pendingRequestList.pendingEventCount));
            persistState(false);
            // A removal clears the failure count, but currentDelay keeps its value until the next
            // post result.
            failureCount = 0;
        }
    }

    @Override
    public synchronized void onPostResult(int result) {
        // Clearing postFuture first lets the schedulePost call at the end go ahead.
        postFuture = null;
        // SKIPPED leaves the counters as they are and schedules nothing more.
        if (result == Result.SKIPPED) {
            return;
        } else if (result == Result.RESET) {
            failureCount = 0;
            currentDelay = 0;
        } else {
            // After n failures the delay is 10·n² seconds: 10, 40, 90, and so on up to 3240 at 18
            // failures, then capped at 3600 from the 19th.
            failureCount += 1;
            currentDelay = Math.min(
                    (long) (10 * Math.pow(failureCount, 2)),
                    ONE_HOUR);
        }
        // Every result except SKIPPED schedules the next post right away, delayed by currentDelay.
        schedulePost(true);
    }

    @Override
    public synchronized void reset() {
        // With url null, schedulePost does nothing until setEndpoint is called again, while events
        // keep being added and persisted.
        url = null;
        headers = null;
    }
}
