package app.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Query builder that supplies service keys and no extra parameters or headers.
 */
public final class ScanSettings extends ScanQueryBuilder {

    /**
     * Uses the Settings2 instance for the base builder.
     */
    public ScanSettings() {
        super(Settings2.getInstance());
    }

    @Override
    public Map<String, String> buildParams(final String api, final String reqId) {
        final Map<String, String> params = new HashMap<String, String>();
        return params;
    }

    @Override
    public Map<String, String> buildHeaders(final String api, final String reqId) {
        final Map<String, String> headers = new HashMap<String, String>();
        return headers;
    }

    /**
     * The apikey argument is ignored. Both ScanKeys fields are null, so every call returns null.
     */
    @Override
    public String execute(final String api, final String apikey) {
        if ("lorsp".equals(api)) {
            return ScanKeys.lorspKey;
        } else if ("scan".equals(api)) {
            return ScanKeys.scanKey;
        } else {
            return null;
        }
    }

    /**
     * Holds no state, so reset and release have nothing to do.
     */
    @Override
    public void reset() {
    }

    @Override
    public void release() {
    }


}
