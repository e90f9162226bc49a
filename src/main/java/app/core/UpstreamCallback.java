/*
 * Sink for JSON objects, either plain or under a key; the collectors here call addObject.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

public interface UpstreamCallback {

    void addObject(JSONObject object) throws JSONException;

    void addNamedObject(String key, JSONObject object) throws JSONException;
}
