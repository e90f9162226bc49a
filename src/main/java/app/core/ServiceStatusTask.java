package app.core;

import java.net.URL;

public final class ServiceStatusTask extends BaseRequest {
    private final IdProvider provider;
    private final Reporter reporter;

    public ServiceStatusTask(String url, String ua, IdProvider provider, Reporter reporter) {
        super(url, ua, null);
        this.provider = provider;
        this.reporter = reporter;
    }

    /**
     * Posts the id and returns the body only on a 200. Any other status, or any exception, gives
     * null.
     */
    public ServiceResult execute() {
        try {
            HttpPoster poster = new HttpPoster(this.url, "", null, this.userAgent);
            String uuid = String.valueOf(this.provider.getId());
            // After the reset, a post that sets no code leaves -1, which maps to status 5. Status
            // is 1 for 200, 4 for 403 and 5 otherwise.
            poster.responseCode = -1;
            poster.hasError = false;
            poster.durationMs = 0;
            poster.timedOut = false;
            poster.post(uuid, 2);

            int code = poster.responseCode;
            switch (code) {
                case 200:
                    this.status = 1;
                    break;
                case 403:
                    this.status = 4;
                    break;
                default:
                    this.status = 5;
                    break;
            }

            if (this.status == 1) {
                // A null body becomes an empty string, not null.
                return new ServiceResult(poster.responseBody == null ? "" : poster.responseBody.toString());
            }
        } catch (Exception e) {
        }

        return null;
    }
}
