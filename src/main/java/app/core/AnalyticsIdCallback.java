/*
 * Receives the analytics id and the optional profile name parsed from the analytics-id response.
 */
package app.core;

public interface AnalyticsIdCallback {
    void setAnalyticsId(String analyticsId);
    void setProfileName(String profileName);
}
