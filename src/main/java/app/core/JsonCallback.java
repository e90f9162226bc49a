package app.core;

import org.json.JSONException;

/**
 * SettingsClient passes it the settings "data" text. A JSONException propagates to the caller.
 */
public interface JsonCallback {
    void onJsonReceived(String json) throws JSONException;
}
