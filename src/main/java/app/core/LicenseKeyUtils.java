package app.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the license key back out of a developer payload (the JSON IabActivityHelper builds); a
 * payload that is not that JSON is the key itself.
 */
final class LicenseKeyUtils {
    private LicenseKeyUtils() {
    }

    static String getLicenseKey(String payload) {
        try {
            return new JSONObject(payload).getString("license_key");
        } catch (JSONException e) {
            return payload;
        }
    }
}
