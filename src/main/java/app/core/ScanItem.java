package app.core;

/**
 * One hash to look up. A negative score means not yet known; ReputationLookup fills score,
 * details and permissionsJson, and ScanEngine turns them into a verdict.
 */
public final class ScanItem {
    public final String sha1;
    public int score = -1;
    /** Detection name, may hold a [sha1] placeholder. */
    public String details;
    /** JSON array of permission patterns a score-2 signature entry must not request. */
    public String permissionsJson;
    /** The result came from the scanbox (a cache entry of type 2). */
    public boolean scanbox = false;

    public ScanItem(String sha1) {
        this.sha1 = sha1;
    }
}
