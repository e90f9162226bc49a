package app.core;

import org.json.JSONObject;

/**
 * The license record sent upstream: a format version and its data.
 */
public final class LicenseInfo {
    public final String version;
    public final JSONObject data;

    public LicenseInfo(String version, JSONObject data) {
        this.version = version;
        this.data = data;
    }
}
