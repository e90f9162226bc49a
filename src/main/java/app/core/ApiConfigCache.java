/*
 * Caches a per-category, per-API service configuration (service URL, headers, params and expiry).
 * It gets the configuration by posting the client's API list and credentials to a token endpoint,
 * and keeps a copy in settings so it survives restarts. Callers go through execute, buildHeaders
 * and buildParams; each first calls refreshIfStale, which refetches once the entry passes half its
 * lifetime, and then reads from cachedConfig. fetchConfig sets the unavailable flag from its
 * outcome, and execute uses that flag to choose between a network error and a no-service error for
 * an expired entry. reset and fetchConfig share lock and the stopped flag so a pending fetch can
 * be cut off, and per-request statistics build up until flushStats hands them to a report.
 */
package app.core;

import android.text.TextUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiConfigCache extends ScanQueryBuilder {

    /**
     * The request in flight or last sent, kept in a field so reset can disconnect it and
     * recordStats can read its counters.
     */
    private HttpPoster2 request;
    /**
     * Retry budget shared by one refresh and its recursive retries; created on the first stale
     * lookup and rewound before and after each refresh.
     */
    private RetryPolicy budget = null;

    private final Object lock = new Object();
    /**
     * Set by reset under lock and cleared at the start of each execute; fetchConfig returns
     * without sending a request while it is set.
     */
    private boolean stopped = false;
    /**
     * True when the last fetch failed in a way that execute reports as a network error rather than
     * as no service.
     */
    private boolean unavailable = false;

    /**
     * Parsed config keyed by category, then by API name; each entry holds expires and halfexpires
     * in epoch milliseconds next to the served fields.
     */
    private JSONObject cachedConfig;
    private final List<CrashLogger> apis;
    private final LookupStats store;
    private List<Integer> responseCodes = new ArrayList<>();
    private long requestCount;
    private long failedCount;
    private long errorCount;
    private long totalBytesSent;
    private long totalBytesReceived;
    private long totalLatency;
    private long totalDurationMs;
    private long totalResponseTime;
    private long totalTimeouts;
    private long totalRetries;
    private long unusedTotal;
    private long leftoverTotal;

    private ApiConfigCache(Settings2 settings, ArrayList<CrashLogger> jlClients) {
        this(settings, new LookupStats(), jlClients);
    }

    /**
     * Uses the shared Settings2 instance and a fresh LookupStats.
     */
    public ApiConfigCache(ArrayList<CrashLogger> jlClients) {
        this(Settings2.getInstance(), jlClients);
    }

    private ApiConfigCache(Settings2 settings, LookupStats store, ArrayList<CrashLogger> jlClients) {
        super(settings);
        this.budget = null;
        this.store = store;
        // Restores the persisted config before any lookup, so entries fetched in an earlier run
        // are served until they expire.
        loadSettings();
        this.apis = jlClients;
    }

    /**
     * Falls back to an empty config when the stored value can't be read or isn't valid JSON, which
     * makes every lookup look stale and expired.
     */
    private void loadSettings() {
        try {
            cachedConfig = new JSONObject(settings.getString("ULSETT_z18"));
        } catch (CacheException e) {
            cachedConfig = new JSONObject();
        } catch (JSONException e) {
            cachedConfig = new JSONObject();
        }
    }

    /**
     * Refetches once the entry passes half its lifetime, so a refresh is tried well before execute
     * starts failing at full expiry. The budget is rewound before the fetch so this refresh gets
     * the full retry allowance, and again after it so the next refresh does too.
     */
    private void refreshIfStale(String category, String api) {
        if (System.currentTimeMillis() > getHalfExpiry(category, api)) {
            if (budget == null) {
                budget = new RetryPolicy();
            }
            budget.counter.reset();
            budget.remaining = budget.buffer.length;
            fetchConfig(budget);
            budget.counter.reset();
            budget.remaining = budget.buffer.length;
        }
    }

    /**
     * Returns 0 for a missing category, API or field; 0 is always in the past, so it forces a
     * refresh. When the category is absent the persisted copy is reloaded first. After release
     * that copy is also an empty object, so the result is still 0.
     */
    private long getHalfExpiry(String category, String api) {
        if (!cachedConfig.has(category)) {
            loadSettings();
        }
        try {
            JSONObject categoryJson = cachedConfig.getJSONObject(category);
            JSONObject apiJson = categoryJson.getJSONObject(api);
            return apiJson.getLong("halfexpires");
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * A missing or unreadable entry counts as expired, and an entry is also expired at exactly its
     * expires instant.
     */
    private boolean isExpired(String category, String api) {
        try {
            JSONObject categoryJson = cachedConfig.getJSONObject(category);
            JSONObject apiJson = categoryJson.getJSONObject(api);
            long expMilli = apiJson.getLong("expires");
            return !(System.currentTimeMillis() < expMilli);
        } catch (JSONException e) {
            return true;
        }
    }

    @Override
    public final String execute(String category, String api) throws NoServiceException, RequestException {
        // Clears a previous reset so this lookup may fetch again.
        stopped = false;
        refreshIfStale(category, api);

        // Example: with ttl 3600 fetched at time T, a call at T+2,000,000 ms refreshes, because
        // that is past halfexpires at T+1,800,000, and still serves the URL. Once T+3,600,000
        // passes without a successful refresh, the call throws.
        if (isExpired(category, api)) {
            // unavailable holds the outcome of the fetch attempted during refreshIfStale just
            // above.
            if (unavailable) {
                throw new RequestException("Network error");
            }

            throw new NoServiceException("No service");
        }

        // An entry without a service_url yields this empty string instead of an exception.
        StringBuilder result = new StringBuilder();
        try {
            return cachedConfig.getJSONObject(category).getJSONObject(api).getString("service_url");
        } catch (JSONException e) {
        } catch (Exception e) {
        }

        return result.toString();
    }

    @Override
    public final Map<String, String> buildHeaders(String category, String api) {
        return readMap(category, api, "headers");
    }

    @Override
    public final Map<String, String> buildParams(String category, String api) {
        return readMap(category, api, "params");
    }

    /**
     * Copies the named sub-object of an entry into a string map; a missing category, API or
     * sub-object yields an empty map.
     */
    private Map<String, String> readMap(String category, String api, String header) {
        refreshIfStale(category, api);

        Map<String, String> m = new HashMap<String, String>();
        try {
            JSONObject headers = cachedConfig.getJSONObject(category).getJSONObject(api).getJSONObject(header);
            for (Iterator<String> iter = headers.keys(); iter.hasNext(); ) {
                String k = iter.next(), v = headers.getString(k);
                m.put(k, v);
            }
        } catch (JSONException e) {
        }

        return m;
    }

    private void fetchConfig(RetryPolicy budget) {
        // Checked under the same lock reset takes: a reset that lands before this point prevents
        // the request, and a later reset disconnects it instead.
        synchronized (lock) {
            if (stopped) {
                return;
            }
        }

        // Cleared up front so only this attempt's outcome decides what execute reports.
        unavailable = false;

        URL checkUrl;
        try {
            checkUrl = getTokenUrl();

            checkUrl.getHost();

            String userAgent = XmlConfig.userAgent(ScannerService.getContext());
            Map<String, String> headers = this.buildAuthHeaders();
            // Ten-second timeout; the auth headers are null unless the bearer-token auth type is
            // configured.
            request = new HttpPoster2(checkUrl, 10000, "application/json", headers, userAgent);

            String urlPostBody = this.buildRequestBody(userAgent).toString();

            // rc is the poster's own result code; the HTTP status is read separately from
            // responseCode.
            int rc = request.post(urlPostBody, 0);
            recordStats();
            // Result 102 empties both the cached and the persisted config, so every entry reads as
            // expired and execute throws NoServiceException until a later fetch succeeds.
            if (rc == 102) {
                cachedConfig = new JSONObject();
                settings.setString("ULSETT_z18", cachedConfig.toString());
                return;
            }

            // Result 104 is retried through the budget unless a reset has arrived, and control
            // then still falls through to the nonzero-result handling below.
            if (rc == 104 && !stopped) {
                retryFetch(budget);
            }

            if (rc != 0) {
                ++errorCount;
                int code = request.responseCode;
                // HTTP 400, 429, 5xx and any other status mark the service unavailable. 403 leaves
                // the flag cleared as above, so execute reports no service.
                if (code == 400) {
                    unavailable = true;
                }
                else if (code == 403) {
                    // forbidden: availability stays unchanged
                }
                else if (code == 429) {
                    unavailable = true;
                }
                else if (code >= 500 && code <= 599) {
                    unavailable = true; //will still try to recover.
                    // A 5xx also spends the budget on another fetch, which clears unavailable
                    // again when it starts.
                    retryFetch(budget);
                }
                else {
                    unavailable = true;
                }

                return;
            }

            // Only a zero result reaches parsing, and a body that fails to parse leaves the
            // previous config in place.
            parseAndStore(request.responseBody.toString());
        } catch (MalformedURLException e) {
        } catch (UnknownHostException e) {
            // An unresolvable host is reported as a network error; other I/O failures leave
            // unavailable false.
            unavailable = true;
        } catch (IOException e) {
        }
    }

    /**
     * Recursion depth is bounded by the policy: another fetch happens only while it has attempts
     * or delay left and nextAttempt returns true.
     */
    private void retryFetch(RetryPolicy budget) {
        if (budget.remaining > 0 || budget.delay > 0) {
            if (budget.nextAttempt()) {
                fetchConfig(budget);
            }
        }
    }

    /**
     * Rebuilds allowed_apis, replacing each API's ttl in seconds with absolute expires and
     * halfexpires times in milliseconds. Example: ttl 600 at time T gives expires T+600,000 and
     * halfexpires T+300,000.
     */
    private boolean parseAndStore(String json) {
        if (json == null) {
            return false;
        }

        try {
            JSONObject obj = new JSONObject(json);

            JSONObject reformatted = new JSONObject();
            JSONObject allowed = obj.getJSONObject("allowed_apis");
            for (Iterator<String> iterCat = allowed.keys(); iterCat.hasNext(); ) {
                String category = iterCat.next();
                JSONObject categoryObj = allowed.getJSONObject(category);

                JSONObject rCategory = new JSONObject();
                for (Iterator<String> iterApi = categoryObj.keys(); iterApi.hasNext(); ) {
                    String apiName = iterApi.next();
                    JSONObject api = categoryObj.getJSONObject(apiName);

                    long ttl = api.getLong("ttl");

                    long ttlExpires = (1000 * ttl) + System.currentTimeMillis();
                    long halfTtlExpires = (1000 * ttl / 2) + System.currentTimeMillis();
                    // The API object is edited in place, so the allowed object persisted below
                    // carries the same expiry fields as the in-memory copy. That is what lets
                    // getHalfExpiry and isExpired work after loadSettings.
                    api.remove("ttl");
                    api.put("expires", ttlExpires);
                    api.put("halfexpires", halfTtlExpires);

                    rCategory.put(apiName, api);
                }
                reformatted.put(category, rCategory);
            }

            // Persisted only after every entry has been converted; an entry without ttl aborts the
            // whole update and keeps the old config.
            settings.setString("ULSETT_z18", allowed.toString());
            this.cachedConfig = reformatted;
            return true;
        } catch (JSONException e) {
            e.getMessage();
        }

        return false;
    }

    /**
     * The body lists each client's appName with its logLevel as version, then adds credentials,
     * the client name and the auth type.
     */
    private JSONObject buildRequestBody(String userAgent) {
        JSONObject post = new JSONObject();

        try {
            JSONObject tmp = new JSONObject();
            for (CrashLogger client : apis) {
                JSONObject verInfo = new JSONObject();
                verInfo.put("version", client.logLevel);
                tmp.put(client.appName, verInfo);
            }
            post.put("request_apis", tmp);

            // Auth type 0 sends username and password hash and type 1 sends domain and id. Type 2
            // sends no credentials here and relies on the bearer header from buildAuthHeaders.
            long authType = settings.getLong("ULSETT_z27");
            if (authType != 2l) {
                JSONObject auth = new JSONObject();
                if (authType == 0l) {
                    auth.put("username", settings.getString("ULSETT_z13"));
                    auth.put("password_sha1", settings.getString("ULSETT_z14"));
                }
                else if (authType == 1l) {
                    auth.put("domain", settings.getString("ULSETT_z13"));
                    auth.put("id", settings.getString("ULSETT_z14"));
                }
                else {
                    // Any other value stops the body here, so the returned object has request_apis
                    // but no credentials, client_name or auth_type.
                    throw new JSONException("Could not specify a valid auth type.");
                }

                post.put("credentials", auth);
            }

            post.put("client_name", userAgent);
            String authTypeStr = "simple";
            if (authType == 1l) {
                authTypeStr = "license";
            }
            else if (authType == 2l) {
                authTypeStr = "oauth2";
            }
            post.put("auth_type", authTypeStr);
        } catch (JSONException e) {
            e.getMessage();
        }

        return post;
    }

    /**
     * Requests a {@link ApiConfigCache} to stop processing, which in this case
     * means interrupting any pending fetching of configuration data.
     */
    @Override
    public final void reset() {
        // Takes the lock fetchConfig checks, so a fetch either sees stopped or has its request
        // disconnected.
        synchronized (lock) {
            stopped = true;
            if (request != null) {
                request.disconnect();
            }
            if (budget != null) {
                budget.counter.reset();
            }
        }
    }

    @Override
    public final void release() {
        // Emptying both copies forces the next lookup to refetch, because getHalfExpiry then
        // returns 0.
        cachedConfig = new JSONObject();
        settings.setString("ULSETT_z18", cachedConfig.toString());
    }

    /**
     * Called once per post, after the response, so each response code and counter is added once.
     */
    private void recordStats() {
        responseCodes.add(request.responseCode);
        ++requestCount;
        if (request.timedOut) {
            ++failedCount;
        }
        totalBytesSent += request.timeoutCount;
        totalBytesReceived += request.eofErrors;
        totalLatency += request.keyManagementErrors;
        totalDurationMs += request.keyStoreErrors;
        totalResponseTime += request.algorithmErrors;
        totalTimeouts += request.nullPointerErrors;
        totalRetries += request.otherErrors;
    }

    /**
     * Hands the totals gathered since the last flush to the report, creating its stats on first
     * use. It then zeroes the counters so the next flush covers only newer requests.
     */
    public final void flushStats(ScanReport eventCatalog) {
        List<Integer> responseCodes = this.responseCodes;
        long requestCount = this.requestCount;
        long failedCount = this.failedCount;
        long errorCount = this.errorCount;
        long totalBytesSent = this.totalBytesSent;
        long totalBytesReceived = this.totalBytesReceived;
        long totalLatency = this.totalLatency;
        long totalTimeTaken = this.totalResponseTime;
        long totalTimeouts = this.totalTimeouts;
        long totalRetries = this.totalRetries;

        if (eventCatalog.stats == null) {
            eventCatalog.stats = new StatsSnapshot(responseCodes, requestCount, failedCount, errorCount, totalBytesSent, totalBytesReceived,
                    totalLatency, totalTimeTaken, totalTimeouts, totalRetries);
        }
        else {
            eventCatalog.stats.update(responseCodes, requestCount, failedCount, errorCount, totalBytesSent, totalBytesReceived, totalLatency,
                    totalTimeTaken, totalTimeouts, totalRetries);
        }

        this.requestCount = 0;
        this.failedCount = 0;
        this.errorCount = 0;
        this.responseCodes.clear();

        this.unusedTotal = this.totalBytesSent = 0;
        this.leftoverTotal = this.totalBytesReceived = 0;
        this.leftoverTotal = this.totalLatency = 0;
        this.unusedTotal = this.totalDurationMs = 0;
        this.totalTimeouts = this.totalResponseTime = 0;
        this.totalRetries = 0;
    }

    /**
     * Only the bearer-token auth type gets an Authorization header; the other types send
     * credentials in the body.
     */
    private Map<String, String> buildAuthHeaders() {
        long authType = settings.getLong("ULSETT_z27");
        if (authType != 2l) {
            return null;
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + settings.getString("ULSETT_z36"));

        return headers;
    }

    private URL getTokenUrl() throws MalformedURLException {
        // An empty setting falls back to a built-in endpoint.
        String url = TextUtils.isEmpty(settings.getString("ULSETT_z37")) ? "https://token-service.example/doorman/v1/tokens" : settings.getString("ULSETT_z37");
        return new URL(url);
    }

}
