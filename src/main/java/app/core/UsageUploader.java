package app.core;

import android.content.Context;

import java.util.Locale;
import java.util.concurrent.Future;

/**
 * Sends the scanner's usage to the upload service ("obus", API "upload", whose address the token
 * service hands out) through the scanner's report poster.
 */
public final class UsageUploader {
    public UsageUploader(Context context) {
    }

    /** True only when the server took the usage. */
    public boolean upload(final UsageRecord record) {
        Future<Integer> result = DownloadManager.getInstance().submit(new ReportUploader.ResultSource() {
            @Override
            public String getEndpoint() {
                return "upload";
            }

            @Override
            public Object getBody() {
                return String.format(Locale.US, "{\"since\":%d,\"reports\":%d,\"active\":%d}", record.since, record.reports, record.activeMillis);
            }
        });
        try {
            return result != null && result.get() == 0;
        } catch (Exception e) {
            return false;
        }
    }
}
