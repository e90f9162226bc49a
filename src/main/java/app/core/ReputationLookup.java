/*
 * Looks up reputation scores for scan items by their SHA-1 hash and keeps the answers in a shared
 * cache. lookup picks a batch of at most 50 items that have a hash and a negative score, and fetch
 * posts their hashes, one per line, to a URL built from the settings. fetch then reads the JSON
 * reply, keyed by hash, into each item's score, details and permissions and stores complete
 * answers with their lifetime in the cache. enrich fills items from that cache without any network
 * call. lookup turns fetch's numeric codes into a Result status carrying traffic and timing
 * figures. Cancellation is checked before the request is built, before posting and before each
 * item is read.
 */
package app.core;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReputationLookup {
    /**
     * Static and replaced by every constructor; enrich uses it, so a ReputationLookup must have
     * been built before enrich is called.
     */
    private static CacheDatabase cache;
    private long bytesSent;
    private long bytesReceived;
    /**
     * Copied from the poster's timedOut flag; lookup uses it to report a 104 as unreachable.
     */
    private boolean retryable;
    public HttpPoster2 request;
    private long elapsedMs;
    public boolean cancelled = false;
    private boolean networkError = false;
    /**
     * Cleared when any hash is missing from the reply, is null or has no score field; lookup then
     * reports partial instead of done.
     */
    private boolean allFound = true;
    private int retryCount = 0;
    public ScanQueryBuilder settings;
    private LookupStats stats;

    public ReputationLookup(ScanQueryBuilder queryBuilder) {
        LookupStats lookupStats = new LookupStats();
        cache = CacheDatabase.getInstance(ScannerService.getContext());
        this.settings = queryBuilder;
        this.stats = lookupStats;
    }

    /**
     * Each key is followed by a newline, so keys a and b give "a\nb\n", in the map's iteration
     * order.
     */
    private static final String joinKeys(Map<String, ScanItem> map) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String key : map.keySet()) {
            stringBuilder.append(key).append("\n");
        }
        return stringBuilder.toString();
    }

    /**
     * Items without a hash, or with no cache entry, are left untouched. An entry whose source is 2
     * also marks the item as scanbox.
     */
    public static void enrich(List<ScanItem> list) {
        cache.openDatabase();
        for (ScanItem scanItem : list) {
            String str = scanItem.sha1;
            if (str != null && str.length() != 0) {
                CacheEntry entry = cache.getEntry(str);
                if (entry != null) {
                    scanItem.score = entry.fsoResult;
                    scanItem.details = entry.infName;
                    scanItem.permissionsJson = entry.extra;
                    if (entry.source == 2) {
                        scanItem.scanbox = true;
                    }
                }
            }
        }
    }

    private int fetch(Map<String, ScanItem> hashes, boolean cacheEnabled) {
        // Resets the per-call results so that an early return or a recursive retry never reports
        // figures from an earlier call.
        this.networkError = false;
        this.retryable = false;
        this.allFound = true;
        this.bytesSent = 0;
        this.bytesReceived = 0;
        this.elapsedMs = 0;
        try {
            int i;
            synchronized (this) {
                if (this.cancelled) {
                    return 103;
                }
                // Starts from the base URL; i2 stays 1 while the next parameter still needs a
                // leading "?".
                StringBuilder append = new StringBuilder(this.settings.execute("lorsp", "fr"));
                int i2 = 1;
                // When ULSETT_a4 is set, appendTestCall extends the URL and i2 drops to 0, so the
                // following parameters start with "&".
                if (Settings2.getInstance().getBoolean("ULSETT_a4")) {
                    ScanQueryBuilder.appendTestCall(append, true);
                    i2 = 0;
                }
                Map<String, String> buildParams = this.settings.buildParams("lorsp", "fr");
                if (buildParams != null && buildParams.size() > 0) {
                    // Parameters are appended as given; with nothing added before them, {a=1, b=2}
                    // gives "?a=1&b=2".
                    for (Map.Entry<String, String> entry : buildParams.entrySet()) {
                        append.append(i2 != 0 ? "?" : "&");
                        append.append(entry.getKey());
                        append.append("=");
                        append.append(entry.getValue());
                        i2 = 0;
                    }
                }
                String stringBuilder = append.toString();
                URL url = new URL(stringBuilder);
                Map<String, String> build = this.settings.buildHeaders("lorsp", "fr");
                String userAgent = XmlConfig.userAgent(ScannerService.getContext());
                this.request = new HttpPoster2(url, 10000, "text/plain; charset=utf-8", build, userAgent);
            }
            i = 103;
            if (!this.cancelled) {
                // A cancel after the request was built gives 103 without posting.
                i = this.request.post(joinKeys(hashes), 0);
            }
            // Code 102 releases the settings' credentials and retries recursively. retryCount is
            // reset only in lookup, so one batch makes at most three posts.
            if (i == 102 && this.retryCount < 2) {
                this.retryCount++;
                this.settings.release();
                return fetch(hashes, cacheEnabled);
            }
            // Traffic and timing are copied before the result is checked, so failed posts still
            // report them.
            String stringBuilder2 = this.request.responseBody.toString();
            this.bytesSent = this.request.bytesSent;
            this.bytesReceived = this.request.bytesReceived;
            this.elapsedMs = this.request.elapsedMillis;
            this.retryable = this.request.timedOut;
            if (i != 0) {
                return i;
            }
            JSONObject jSONObject = new JSONObject(stringBuilder2);
            // A ULSETT_z29 value of 1 reads scores from "gen_r" instead of "fso_r".
            String str3 = Settings2.getInstance().getLong("ULSETT_z29") == 1L ? "gen_r" : "fso_r";
            for (Map.Entry<String, ScanItem> entry2 : hashes.entrySet()) {
                synchronized (this) {
                    if (this.cancelled) {
                        return 103;
                    }
                }
                String str4 = entry2.getKey();
                if (str4 != null) {
                    ScanItem scanItem = entry2.getValue();
                    if (jSONObject.has(str4)) {
                        // Scores below zero mark failures. An explicit null gives -3, a hash
                        // missing from the reply gives -2, and an answer without the score field
                        // gives -4.
                        if (jSONObject.isNull(str4)) {
                            scanItem.score = -3;
                            this.allFound = false;
                        } else {
                            JSONObject itemObject = jSONObject.getJSONObject(str4);
                            int code;
                            long j = 0;
                            boolean store = cacheEnabled;
                            String str5 = null;
                            String str6 = null;
                            if (itemObject.has(str3)) {
                                code = itemObject.getInt(str3);
                            } else {
                                store = false;
                                code = -4;
                                this.allFound = false;
                            }
                            scanItem.score = code;
                            if (itemObject.has("ttls")) {
                                // The lifetime comes in seconds: a ttls of 3600 makes the entry
                                // expire 3,600,000 ms after now.
                                j = 1000 * ((long) itemObject.getInt("ttls"));
                            } else {
                                store = false;
                            }
                            if (itemObject.has("infname2")) {
                                str5 = itemObject.getString("infname2");
                                scanItem.details = str5;
                            }
                            if (itemObject.has("cert_limit")) {
                                JSONObject jSONObject2 = itemObject.getJSONObject("cert_limit");
                                if (jSONObject2.has("not_perm")) {
                                    str6 = jSONObject2.getString("not_perm");
                                    scanItem.permissionsJson = str6;
                                }
                            }
                            // Only answers that have both a score and a ttls are cached, and only
                            // when caching was requested.
                            if (store) {
                                cache.openDatabase();
                                // Entries written here carry source 1; enrich treats only source 2
                                // as scanbox.
                                cache.saveEntry(new CacheEntry(str4, System.currentTimeMillis() + j, code, str5, 1, str6));
                            }
                        }
                    } else {
                        scanItem.score = -2;
                        this.allFound = false;
                    }
                }
            }
            // Returns 0 even when some hashes went unanswered; allFound records that case.
            return 0;
        } catch (MalformedURLException e) {
            // A bad URL and unparsable JSON both give 100.
            return 100;
        } catch (IOException e2) {
            // A cancel that interrupts the post shows up as 103, not as a network failure.
            if (this.cancelled) {
                return 103;
            }
            return 104;
        } catch (JSONException e3) {
            return 100;
        } catch (NoServiceException e4) {
            if (this.cancelled) {
                return 103;
            }
            return 102;
        } catch (RequestException e5) {
            // This 104 also sets networkError, which lookup reports as authError unless the
            // request timed out.
            this.networkError = true;
            if (this.cancelled) {
                return 103;
            }
            return 104;
        }
    }

    /**
     * Items whose score is already zero or above are skipped, while failure codes are negative and
     * stay eligible again. hasMore is returned whenever the list has items after the 50th hash
     * collected, whether or not those items still need a lookup.
     */
    public final Result lookup(List<ScanItem> list) {
        this.cancelled = false;
        Map<String, ScanItem> hashMap = new HashMap<>();
        Iterator<ScanItem> it = list.iterator();
        while (it.hasNext()) {
            ScanItem scanItem = it.next();
            String str = scanItem.sha1;
            if (str != null && str.length() != 0 && scanItem.score < 0) {
                hashMap.put(str, scanItem);
            }
            if (hashMap.size() == 50) {
                break;
            }
        }
        hashMap.size();
        if (hashMap.size() == 0) {
            // Nothing to look up ends with done and no request; the figures passed are whatever
            // the fields still hold.
            return new Result(Result.Status2.done, this.bytesReceived, this.bytesSent, this.elapsedMs);
        }
        // Each batch gets its own allowance of retries after 102.
        this.retryCount = 0;
        int fetch = fetch(hashMap, true);
        if (fetch == 0) {
            if (it.hasNext()) {
                return new Result(Result.Status2.hasMore, this.bytesReceived, this.bytesSent, this.elapsedMs);
            }
            if (!this.allFound) {
                return new Result(Result.Status2.partial, this.bytesReceived, this.bytesSent, this.elapsedMs);
            }
            return new Result(Result.Status2.done, this.bytesReceived, this.bytesSent, this.elapsedMs);
        } else if (fetch == 103) {
            return new Result(Result.Status2.cancelled, this.bytesReceived, this.bytesSent, this.elapsedMs);
        } else {
            if (fetch == 102) {
                return new Result(Result.Status2.expired, this.bytesReceived, this.bytesSent, this.elapsedMs);
            }
            // The order decides the status of a 104: a timeout gives unreachable, a
            // RequestException gives authError, and any other failure code gives partial.
            if (fetch == 104 && this.retryable) {
                return new Result(Result.Status2.unreachable, this.bytesReceived, this.bytesSent, this.elapsedMs);
            }
            if (fetch == 104 && this.networkError) {
                return new Result(Result.Status2.authError, this.bytesReceived, this.bytesSent, this.elapsedMs);
            }
            return new Result(Result.Status2.partial, this.bytesReceived, this.bytesSent, this.elapsedMs);
        }
    }

    public static final class Result {
        public int status;
        public final long elapsed;
        public final long remaining;
        public final long delay;

        /**
         * lookup passes received bytes, sent bytes and elapsed milliseconds in that order, so
         * elapsed holds received bytes, remaining holds sent bytes and delay holds elapsed
         * milliseconds.
         */
        public Result(int i, long j, long j2, long j3) {
            this.status = i;
            this.elapsed = j;
            this.remaining = j2;
            this.delay = j3;
        }

        /**
         * lookup never returns noNetwork; ScanRunner sets it when the network may not be used.
         */
        public static final class Status2 {
            public static final int done = 1;
            public static final int hasMore = 2;
            public static final int partial = 3;
            public static final int unreachable = 4;
            public static final int cancelled = 5;
            public static final int expired = 6;
            public static final int authError = 7;
            public static final int noNetwork = 8;
        }
    }
}
