package app.core;

/**
 * API keys for external services.
 */
public final class ScanKeys {

    /**
     * Key returned for "lorsp" requests.
     */
    public static final String lorspKey = null;

    /**
     * Key returned for "scan" requests.
     */
    public static final String scanKey = null;
}
