package app.core;

import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class SmsRetrieverRegistrar implements SuccessListener, ExceptionListener {
  public SmsBroadcastReceiver receiver;
  public Context context;
  private StatusCallback callback;

  public SmsRetrieverRegistrar(Context contex, StatusCallback callback) {
    this.context = contex;
    this.callback = callback;
  }

  public SmsRetrieverRegistrar() {
  }

  public final void startSmsRetriever() {
    // The receiver is registered only once per instance, but every call starts a new retriever
    // task.
    if (receiver == null) {
      receiver = new SmsBroadcastReceiver();
      // Pass the callback on to the receiver.
      receiver.callback = callback;
      // Filter intents to be caught by the broadcast receiver
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
      // Register the receiver
      context.registerReceiver(receiver, intentFilter);
    }
    // Create client and start task
    SmsRetrievalClient retrievalClient = new SmsRetrievalClient(context);
    PendingTask<Void> task = retrievalClient.startRetriever();
    task.addSuccessListener(this);
    task.addFailureListener(this);
  }

  @Override
  public final void onSuccess(Object result) {
    // success is ignored
  }

  @Override
  public final void onFailure(Exception e) {
    // Report the failure to the callback.
    callback.onError();
  }

  public static final class PendingRequest implements Serializable {
    /**
     * Number of characters that can be saved in LinkedList.
     */
    private static final int MAX_SIZE_CHARACTERS = 1024 * 15;
    /**
     * List of events.
     */
    public LinkedList<UpstreamEvent> events;
    /**
     * Current amount of characters in POST.
     */
    public int sizeChars;
    /**
     * Whether the PendingRequest is no longer able to hold events.
     */
    private boolean closed;

    private PendingRequest() {
    }

    public PendingRequest(UpstreamEvent event) {
      events = new LinkedList<>();
      // The count starts at 1 for "[". Each event then adds its bytes plus 1 for a following ","
      // or "]", so the count equals the output length. For events of 10 and 20 bytes: 1+11+21 = 33
      // = "[" 10 "," 20 "]".
      sizeChars = 1;
      closed = false;
      if (event != null) {
        addEvent(event);
      }
    }

    /**
     * Adds an event to the list if the request stays within MAX_SIZE_CHARACTERS, or if the
     * list is still empty.
     *
     * @param event - event to add.
     *
     * @return true if the event was successfully added.
     */
    public final boolean addEvent(UpstreamEvent event) {
      synchronized (this) {
        if (closed) {
          return false;
        }
        try {
          // Sizes are UTF-8 bytes, not characters, and are measured before writeEvents adds
          // send_timestamp.
          int eventSizeCharacters = event.toString().getBytes("UTF-8").length;
          int INTERNAL_MAX_SIZE = 1;
          int newSizeCharacters = sizeChars + eventSizeCharacters + INTERNAL_MAX_SIZE;

          // The first event is always accepted, even when it alone exceeds the 15360 limit.
          if (newSizeCharacters > MAX_SIZE_CHARACTERS && !events.isEmpty()) {
            // The event did not fit, there was already something in the post
            return false;
          }
          events.add(event);
          sizeChars = newSizeCharacters;

        } catch (UnsupportedEncodingException e) {
          Logger2.error("Upstream.PendingRequest", e.toString());
          Logger2.error("Upstream.PendingRequest", Log.getStackTraceString(e));
          return false;
        }

        Logger2.debug("Upstream.PendingRequest",
            String.format(Locale.US, "Pending request now has %d events, (%d "
                                     + "characters)", events.size(),
            sizeChars));
        return true;
      }


    }

    private void writeEvents(final GZIPOutputStream gzipStream) throws IOException {
      String separator = "[";
      for (final UpstreamEvent event : events) {
        try {
          final JSONObject time = event.json.getJSONObject("time");
          if (time.has("send_timestamp")) {
            // Any older send_timestamp is replaced, so a resent request carries the time of this
            // write.
            time.remove("send_timestamp");
          }
          time.put("send_timestamp", System.currentTimeMillis() /* UTC */);
        } catch (JSONException e) {
          Logger2.warn("Upstream.UpstreamEvent", "Failed to add send_timestamp");
        }

        gzipStream.write(separator.getBytes("UTF-8"));
        gzipStream.write(event.json.toString().getBytes("UTF-8"));
        separator = ",";
      }
      gzipStream.write("]".getBytes("UTF-8"));
    }

    /**
     * Closes PendingRequest.
     */
    public final synchronized void close() {
      closed = true;
    }

    /**
     * Closes the request and returns its events as a gzipped JSON array, or null if it is empty.
     */
    public final byte[] toGzipBytes() {
      byte[] compressedBytes = null;
      synchronized (this) {
        // An empty request returns null and stays open for more events.
        if (events.size() == 0) {
          // Nothing to do
          return null;
        }
        // Closing before serializing makes addEvent reject events that would otherwise be missing
        // from the bytes.
        closed = true;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzipStream = null;
        try {
          gzipStream = new GZIPOutputStream(bos);
          writeEvents(gzipStream);
          gzipStream.finish();

          compressedBytes = bos.toByteArray();
        } catch (IOException e) {
          Logger2.error("Upstream.PendingRequest", e.toString());
          Logger2.error("Upstream.PendingRequest", Log.getStackTraceString(e));
        } finally {
          if (gzipStream != null) {
            try {
              gzipStream.close();
            } catch (IOException e) {
              Logger2.error("Upstream.PendingRequest", e.toString());
              Logger2.error("Upstream.PendingRequest", Log.getStackTraceString(e));
            }
          }
        }
        // This is null if writing failed, and the request stays closed either way.
        return compressedBytes;
      }
    }
  }
}
