/*
 * Queues PendingRequest objects, keeps a total of their events, and turns the whole queue into a
 * Base64 string through Java serialization. addRequest sets dirty and serialize clears it. Callers
 * can use the flag to tell whether the queue changed since it was last serialized.
 */
package app.core;

import android.util.Base64;
import android.util.Log;

import app.core.SmsRetrieverRegistrar.PendingRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.Locale;

public final class PendingRequestList {

    boolean dirty;

    final LinkedList<PendingRequest> requests;

    /**
     * Sum of events.size() over all queued requests, recomputed from scratch on each add rather
     * than incremented.
     */
    int pendingEventCount;

    public PendingRequestList() {
        this.requests = new LinkedList<>();
        this.pendingEventCount = 0;
        this.dirty = false;
    }

    final void updateEventCount() {
        this.pendingEventCount = 0;
        for (final PendingRequest request : requests) {
            // Every queued request must have a non-null events collection here.
            this.pendingEventCount += request.events.size();
        }
    }

    public final String serialize() {
        String serialized = "";

        final ByteArrayOutputStream stream = new ByteArrayOutputStream();

        ObjectOutput out = null;
        try {
            out = new ObjectOutputStream(stream);

            // Every PendingRequest and everything it references must be Serializable. Otherwise a
            // NotSerializableException is logged and the empty string is returned.
            out.writeObject(requests);
            // Base64.DEFAULT inserts line breaks into the encoded text.
            serialized = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
        } catch (final IOException e) {
            Logger2.error("Upstream.PendingRequestList", e.toString());
            Logger2.error("Upstream.PendingRequestList", Log.getStackTraceString(e));
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException e) {
                    Logger2.error("Upstream.PendingRequestList", e.toString());
                    Logger2.error("Upstream.PendingRequestList", Log.getStackTraceString(e));
                }
            }
        }

        // dirty is cleared after any serialize call, including one that returned the empty string.
        dirty = false;
        return serialized;
    }

    public final void addRequest(final PendingRequest request) {
        dirty = true;

        // The request is closed before it joins the queue, and the count is then rebuilt to
        // include it.
        request.close();
        this.requests.add(request);
        updateEventCount();

        final String format = String.format(Locale.US, "Added pending request to the queue (now has %d events)", this.pendingEventCount);
        Logger2.info("Upstream.PendingRequestList", format);
    }
}
