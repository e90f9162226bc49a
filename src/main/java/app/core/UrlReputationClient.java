package app.core;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.telteno.ms.reputation.WebReputationManager;
import com.telteno.ms.tracking.BrowserTrackingHelper;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-app browser's URL reputation client. Each page is answered from the verdict cached in t2,
 * else the URL reputation service (NRS, "nrs"/"url" of the API config) is asked about it
 * ({"u1": url}, answered {"u1": {"c": {category: score}, "ttl": millis}}) and the verdict is kept
 * for its TTL. The policy stops a malicious site while browsing protection is on and blocks each
 * category the child's settings block while parental control is on. Every answer, or its absence,
 * is reported to WebReputationManager (-9 answered, 0 not).
 */
public final class UrlReputationClient {
    private static final NrsListener REPORTER = (tuple, rawResponses) ->
            WebReputationManager.setReputationStatus((tuple.flags & 16) == 0 ? -9 : 0);

    private UrlReputationClient() {
    }

    /**
     * Returns the page shown instead of a blocked one (empty when no block page could be built),
     * or null to load the page. Waits for the network, so it runs off the main thread.
     */
    public static WebResourceResponse check(Context context, ViewHandle view, String url) {
        Context app = context.getApplicationContext();
        String host = Uri.parse(url).getHost();
        int action = 0;
        try {
            String policy = policy(app);
            if (host != null && policy != null) {
                // The verdict depends on the policy, so a changed policy asks again.
                String key = host + '#' + Integer.toHexString(policy.hashCode());
                CacheDatabase cache = CacheDatabase.getInstance(app);
                cache.openDatabase();
                action = cache.getCachedCode(key);
                if (action == 0) {
                    NrsResult result = query(app, host, key, url, policy);
                    if (result != null) {
                        action = result.action;
                        cache.saveCode(key, action, result.expiresAt);
                    }
                }
            }
        } catch (JSONException e) {
            e.getMessage();
        }
        BlockPageManager.BlockPageInterceptor interceptor = BlockPageManager.getInstance(app).new BlockPageInterceptor((byte) 0);
        try {
            interceptor.handleRequest(new NavigationInfo(view, url, 0, action));
        } catch (Exception e) {
            // The block page's template comes through a loader the code keeps hidden, which
            // resolves nothing in this build: the page is stopped without it.
        }
        if (interceptor.response != null || action < 2) {
            return interceptor.response;
        }
        // BlockPageManager sends the block event with a page it built; without one it is sent here.
        BrowserTrackingHelper.trackBlockPageShown(app, action == 3 ? "malicious" : "blocked_by_PC", "fs_browser");
        return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }

    /** STOP for a malicious site, BLOCK for a blocked category, else SHOW; null when nothing is checked. */
    private static String policy(Context context) throws JSONException {
        JSONArray ruleSets = new JSONArray();
        if (ProtectionFeature.BROWSING_PROTECTION.isEnabled(context)) {
            ruleSets.put(ruleSet("STOP", "malicious"));
        }
        if (ProtectionFeature.PARENTAL_CONTROL.isEnabled(context)) {
            for (String category : ParentalControlSettings.getInstance().getBlockedCategories()) {
                ruleSets.put(ruleSet("BLOCK", category));
            }
        }
        return ruleSets.length() == 0 ? null : new JSONObject().put("default_action", "SHOW").put("rule_sets", ruleSets).toString();
    }

    private static JSONObject ruleSet(String action, String category) throws JSONException {
        JSONObject rule = new JSONObject().put("id", category).put("op", ">").put("value", 0);
        return new JSONObject().put("action", action).put("rules", new JSONArray().put(rule));
    }

    private static NrsResult query(Context context, String host, String key, String url, String policy) {
        NrsResponseParser parser = new NrsResponseParser(key, REPORTER);
        try {
            ScanQueryBuilder config = IoUtils.config.get();
            StringBuilder address = new StringBuilder(config.execute("nrs", "url"));
            ScanQueryBuilder.appendMap(address, config.buildParams("nrs", "url"), true);
            HttpPoster2 request = new HttpPoster2(new URL(address.toString()), 10000, "application/json",
                    config.buildHeaders("nrs", "url"), XmlConfig.userAgent(context));
            if (request.post(new JSONObject().put("u1", url).toString(), 0) == 0) {
                return parser.handleResponse(host, key, request.responseBody.toString(), policy);
            }
        } catch (IOException | JSONException | NoServiceException | RequestException e) {
            e.getMessage();
        }
        parser.notifyNoResult(null);
        return null;
    }
}
