package app.core;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Addresses of the scanner's report uploads.
 */
public final class ReportUploader {
    private ReportUploader() {
    }

    /** A report to upload: the endpoint it goes to and its body. */
    public interface ResultSource {
        String getEndpoint();

        Object getBody();
    }

    /**
     * The service address for "obus" from the query builder, then the endpoint and the builder's
     * parameters; null when the builder gives no address.
     */
    static URL buildUrl(ScanQueryBuilder settings, String endpoint) {
        try {
            String base = settings.execute("obus", endpoint);
            if (base == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder(base).append('/').append(endpoint);
            ScanQueryBuilder.appendMap(sb, settings.buildParams("obus", endpoint), true);
            return new URL(sb.toString());
        } catch (MalformedURLException | NoServiceException | RequestException e) {
            return null;
        }
    }
}
