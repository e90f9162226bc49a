/*
 * Parses a JSON category lookup for a host, computes an action from a JSON policy of rule sets,
 * and reports the outcome to a listener. handleResponse reads the "c" category map inside "u1". It
 * fills a tuple with flag 1, the categories, the action and the host, and returns a result with
 * the key, the action and the expiry. Empty or unparsable bodies instead send a tuple flagged 16
 * and return null. Actions rank 0 to 3 by name, and the policy can only raise the default action.
 */
package app.core;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;

import com.telteno.spapi.OrspNrsCategory;
import com.telteno.spapi.OrspNrsTuple;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NrsResponseParser {
    public String key;
    public NrsListener listener;

    public NrsResponseParser() {}

    /**
     * From API 24 on, writes the default Locale into the context's resource configuration; on
     * older versions it does nothing.
     */
    public static void applyLocale(Context context) {
        if (Build.VERSION.SDK_INT >= 24) {
            Locale localReportLocale = Locale.getDefault();
            Configuration configuration = context.getResources().getConfiguration();
            configuration.setLocale(localReportLocale);
            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        }
    }

    public NrsResponseParser(String str, NrsListener nrsListener) {
        this.key = str;
        this.listener = nrsListener;
    }

    /**
     * The key parameter shadows the field; the result uses the parameter, not this.key.
     */
    public final NrsResult handleResponse(String host, String key, String responseBody, String policy) {
        if (TextUtils.isEmpty(responseBody)) {
            notifyNoResult(null);
        } else {
            try {
                JSONObject answer = new JSONObject(responseBody).getJSONObject("u1");
                JSONObject categories = answer.getJSONObject("c");
                OrspNrsTuple orspNrsTuple = new OrspNrsTuple();
                orspNrsTuple.flags |= 1;
                orspNrsTuple.cats = NrsResponseParser.parseCategories(categories);
                orspNrsTuple.action = NrsResponseParser.computeAction(policy, categories);
                orspNrsTuple.domain = host;
                // ttl is read as a string, trimmed and added to the current time in milliseconds,
                // so "60000" expires one minute from now; with no ttl the expiry is 0. A
                // non-numeric ttl raises NumberFormatException, which the JSONException handler
                // below does not catch.
                long expiresAt = answer.has("ttl") ? System.currentTimeMillis() + Long.parseLong(answer.getString("ttl").trim()) : 0L;
                NrsResult nrsResult = new NrsResult(key, orspNrsTuple.action, expiresAt);
                try {
                    // The listener gets the tuple and the raw body; a RemoteException is only
                    // printed, and the result is still returned.
                    this.listener.QueryNrsResponseReceived(orspNrsTuple, new String[]{responseBody});
                    return nrsResult;
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return nrsResult;
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
                notifyNoResult(responseBody);
            }
        }
        return null;
    }

    private static OrspNrsCategory[] parseCategories(JSONObject jSONObject) throws JSONException {
        // An empty map gives null rather than an empty array; otherwise the order follows the
        // keys() iteration.
        if (jSONObject.length() == 0) {
            return null;
        }
        OrspNrsCategory[] orspNrsCategoryArr = new OrspNrsCategory[jSONObject.length()];
        int i = 0;
        Iterator<String> keys = jSONObject.keys();
        while (keys.hasNext()) {
            String next = keys.next();
            OrspNrsCategory orspNrsCategory = new OrspNrsCategory();
            orspNrsCategory.name = next;
            orspNrsCategory.value = jSONObject.getInt(next);
            orspNrsCategoryArr[i++] = orspNrsCategory;
        }
        return orspNrsCategoryArr;
    }

    /**
     * With no policy the action is 0. Otherwise evaluation starts from default_action, and each
     * rule set whose rules all match raises it to the set's action if that is higher; it stops
     * once 3 is reached. Example: default SHOW (1), a set with rule a >= 5 and action BLOCK,
     * categories {"a": 7} gives 2.
     */
    private static int computeAction(String str, JSONObject jSONObject) throws JSONException {
        if (str == null) {
            return 0;
        }
        JSONObject jSONObject2 = new JSONObject(str);
        int actionByName = NrsResponseParser.parseActionName(jSONObject2.getString("default_action"));
        JSONArray jSONArray = jSONObject2.getJSONArray("rule_sets");
        if (jSONArray == null) {
            return actionByName;
        }
        int matchFlag = actionByName;
        for (int loopIndex = 0; loopIndex < jSONArray.length() && matchFlag != 3; loopIndex++) {
            JSONObject jSONObject3 = jSONArray.getJSONObject(loopIndex);
            JSONArray jSONArray2 = jSONObject3.getJSONArray("rules");
            if (jSONArray2 != null) {
                boolean z = true;
                // Stops at the first failing rule. A rule naming a category that is absent fails
                // the set, and an empty rules array leaves the set matching.
                for (int ruleIndex = 0; ruleIndex < jSONArray2.length() && z; ruleIndex++) {
                    JSONObject jSONObject4 = jSONArray2.getJSONObject(ruleIndex);
                    String string = jSONObject4.getString("id");
                    if (jSONObject.has(string)) {
                        int catValue = jSONObject.getInt(string);
                        String op = jSONObject4.getString("op").trim();
                        int accepted = jSONObject4.getInt("value");
                        // The op is trimmed and supports =, >=, >, <= and <; any other op makes
                        // the rule fail.
                        boolean z2 = "=".equals(op) ? catValue == accepted : ">=".equals(op) ? catValue >= accepted : ">".equals(op) ? catValue > accepted : "<=".equals(op) ? catValue <= accepted : "<".equals(op) && catValue < accepted;
                        z = z2 & z;
                    } else {
                        z = false;
                    }
                }
                if (z) {
                    int actionByName2 = NrsResponseParser.parseActionName(jSONObject3.getString("action"));
                    if (actionByName2 > matchFlag) {
                        matchFlag = actionByName2;
                    }
                }
            }
        }
        return matchFlag;
    }

    /**
     * Sends a tuple flagged 16 with the body as a one-element array, or null when there is no
     * body; a RemoteException is only printed.
     */
    public final void notifyNoResult(String str) {
        OrspNrsTuple orspNrsTuple = new OrspNrsTuple();
        orspNrsTuple.flags |= 16;
        try {
            this.listener.QueryNrsResponseReceived(orspNrsTuple, str == null ? null : new String[]{str});
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches case-insensitively: SHOW 1, BLOCK 2, STOP 3, and anything else, including null, 0.
     * The ranks matter because computeAction keeps the highest.
     */
    private static int parseActionName(String str) {
        if ("SHOW".equalsIgnoreCase(str)) {
            return 1;
        }
        if ("BLOCK".equalsIgnoreCase(str)) {
            return 2;
        }
        if ("STOP".equalsIgnoreCase(str)) {
            return 3;
        }
        return 0;
    }
}
