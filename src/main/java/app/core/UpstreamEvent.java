/*
 * Wraps one analytics event as a JSONObject. The main constructor deep-copies the input, adds a
 * "time.create_timestamp" and a random "event_id", then merges in a copy of the shared global
 * fields. isValid checks that every required field is present, and getConsent reads the consent
 * flags. The nested Entry class holds a float value at an integer x-index.
 */
package app.core;

import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a single data event for Upstream.
 */
public final class UpstreamEvent {
  public JSONObject json;

  public UpstreamEvent() {
  }

  public UpstreamEvent(JSONObject event, JSONObject global) throws JSONException {
    // Round-tripping through a string copies the event, so the fields added below never change the
    // caller's object.
    json = new JSONObject(event.toString());

    // Append timestamp to event.
    JSONObject timeInfo = new JSONObject();
    timeInfo.put("create_timestamp", System.currentTimeMillis() /* UTC */);
    json.put("time", timeInfo);

    String eventId = UUID.randomUUID().toString();
    json.put("event_id", eventId);

    if (global != null) {
      // A copy of global is merged, so the caller's global object is not handed to the merge.
      JSONObject temp = new JSONObject(global.toString());
      JsonMerger.merge(temp, json, false);
    }
  }

  public UpstreamEvent(JSONObject jsonObject) {
    // Wraps the object as is, without copying and without adding a timestamp or an id, so isValid
    // fails if the object lacks them.
    json = jsonObject;
  }

  /**
   * Returns the string representation of the event.
   */
  @Override
  public String toString() {
    return json.toString();
  }

  /**
   * Validates the event object.
   *
   * <p>Checks that all required fields are present.
   */
  public boolean isValid() {
    // Returns false at the first missing field; getJSONObject throws when a key holds a
    // non-object, and the catch turns that into false as well.
    try {
      if (!json.has("event_id")) {
        return false;
      }
      if (!json.has("source")) {
        return false;
      }
      if (!json.has("format")) {
        return false;
      }
      if (!json.has("tenant_id")) {
        return false;
      }
      if (!json.has("type")) {
        return false;
      }

      if (!json.has("time")) {
        return false;
      }
      JSONObject time = json.getJSONObject("time");
      if (!time.has("create_timestamp")) {
        return false;
      }

      if (!json.has("consent")) {
        return false;
      }
      JSONObject consent = json.getJSONObject("consent");
      // Passes if product_improvement is present with any value, even false, or force_send is
      // true; e.g. {"product_improvement":false} passes but {} fails.
      if (!consent.has("product_improvement") && !consent.optBoolean("force_send", false)) {
        return false;
      }

      if (!json.has("application")) {
        return false;
      }
      JSONObject application = json.getJSONObject("application");
      if (!application.has("name")) {
        return false;
      }
      if (!application.has("version")) {
        return false;
      }
      if (!application.has("package_name")) {
        return false;
      }

      if (!json.has("device")) {
        return false;
      }
      JSONObject device = json.getJSONObject("device");
      if (!device.has("device_id")) {
        return false;
      }
      if (!device.has("manufacturer")) {
        return false;
      }
      if (!device.has("model")) {
        return false;
      }
      if (!device.has("language")) {
        return false;
      }
      if (!device.has("display_resolution")) {
        return false;
      }

      if (!device.has("operating_system")) {
        return false;
      }
      JSONObject operatingSystem = device.getJSONObject("operating_system");
      if (!operatingSystem.has("kind")) {
        return false;
      }
      if (!operatingSystem.has("version")) {
        return false;
      }

      return true;

    } catch (JSONException e) {
      Logger2.error("Upstream.UpstreamEvent", e.toString());
      return false;
    }
  }

  /**
   * Checks the state of the consent.
   *
   * @return TRUE if force_send is set, otherwise the product_improvement value, or null if
   *     neither is present
   */
  public Boolean getConsent() {
    try {
      if (json.has("consent")) {
        JSONObject consentObject = json.getJSONObject("consent");
        // force_send wins, e.g. {"force_send":true,"product_improvement":false} yields TRUE.
        if (consentObject.optBoolean("force_send", false)) {
          return Boolean.TRUE;
        }
        if (consentObject.has("product_improvement")) {
          // A value that cannot be read as a boolean throws here; it is logged and the method
          // returns null.
          return consentObject.getBoolean("product_improvement");
        }
      }
    } catch (JSONException e) {
      Logger2.error("Upstream.UpstreamEvent", e.toString());
      Logger2.error("Upstream.UpstreamEvent", Log.getStackTraceString(e));
    }
    return null;
  }

  /**
   * A value at an x-index.
   */
  public static class Entry {

    private float value = 0.0f;

    /**
     * The corresponding x-index.
     */
    public int xIndex = 0;

    /**
     * Optional spot for additional data this Entry represents.
     */
    private Object data = null;

    /**
     * Constructor.
     *
     * @param value the y value
     * @param xIndex the x-index
     */
    public Entry(float value, int xIndex) {
      this.value = value;
      this.xIndex = xIndex;
    }

    private Entry() {
    }

    /**
     * Returns the value of this Entry.
     */
    public float getValue() {
      return value;
    }

    @Override
    public String toString() {
      return "Entry, xIndex: " + xIndex + " val (sum): " + getValue();
    }
  }
}
