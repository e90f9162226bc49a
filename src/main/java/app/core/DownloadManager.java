/*
 * Runs uploads of a ResultSource's body one at a time on a single background thread, shared
 * through one instance that init creates and getInstance returns. submit wraps the source in a
 * FetchTask and close stops the executor. Each FetchTask builds its URL and headers from the
 * settings and the source's endpoint, posts the body, and on a non-zero result reads any
 * retry-after header. It refreshes credentials once on a 401, then asks the shared RetryPolicy
 * whether to try again. It returns 0 from the poster on success, 101 when no URL can be built, 100
 * on an I/O error and 103 once the manager is closed.
 */
package app.core;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public final class DownloadManager implements Closeable {
    /**
     * Volatile because FetchTask reads it on the executor thread without taking the manager's
     * lock, while close sets it under that lock.
     */
    volatile boolean closed;
    final Context context;
    final ScanQueryBuilder settings;
    final RetryPolicy state;
    private final ExecutorService executor;
    /**
     * Set only by the first init call, so getInstance returns null until init has run.
     */
    private static DownloadManager instance;

    /** Sets up the one uploader that getInstance returns. */
    static synchronized void init(Context context, ScanQueryBuilder scanQueryBuilder, RetryPolicy retryPolicy) {
        // Later init calls are ignored, and the first context, settings and policy stay in use.
        if (instance == null) {
            instance = new DownloadManager(context, scanQueryBuilder, retryPolicy);
        }
    }

    static synchronized DownloadManager getInstance() {
        return instance;
    }

    DownloadManager(Context context, ScanQueryBuilder scanQueryBuilder, RetryPolicy retryPolicy) {
        this.context = context;
        this.settings = scanQueryBuilder;
        this.state = retryPolicy;
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns null instead of a Future when the executor rejects the task, as it does after close
     * has shut it down.
     */
    public final synchronized Future<Integer> submit(ReportUploader.ResultSource resultSource) {
        Future<Integer> future;
        try {
            future = this.executor.submit(new FetchTask(resultSource));
        } catch (RejectedExecutionException e) {
            future = null;
        }
        return future;
    }

    @Override
    public final synchronized void close() {
        // The flag is set before shutdown, so tasks still queued may run but stop at their first
        // closed check and return 103 without posting.
        this.closed = true;
        this.state.counter.reset();
        this.executor.shutdown();
    }

    final class FetchTask implements Callable {
        private URL url;
        private Map<String, String> headers;
        private DownloadManager owner = DownloadManager.this;
        private final ReportUploader.ResultSource source;

        @Override
        public final Object call() {
            return fetch();
        }

        public FetchTask(ReportUploader.ResultSource resultSource) {
            this.source = resultSource;
        }

        private Integer fetch() {
            if (this.owner.closed) {
                return 103;
            }
            RetryPolicy retryPolicy = this.owner.state;
            // Restarts the shared policy for this task by setting remaining to the buffer's length
            // before the first post.
            retryPolicy.counter.reset();
            retryPolicy.remaining = retryPolicy.buffer.length;
            resolveEndpoint();
            if (this.url == null) {
                return 101;
            }
            int result = 100;
            boolean proceed = !this.owner.closed;
            int retriedAuth = 0;
            while (proceed && !this.owner.closed) {
                URL requestUrl = this.url;
                Map<String, String> requestHeaders = this.headers;
                String userAgent = XmlConfig.userAgent(this.owner.context);
                // A fresh poster per attempt, so the responseCode and responseHeaders read below
                // belong to this attempt only.
                HttpPoster2 poster = new HttpPoster2(requestUrl, 5000, "application/octet-stream", requestHeaders, userAgent);
                try {
                    result = poster.post(this.source.getBody().toString(), 0);
                } catch (IOException e) {
                    // An I/O failure ends the whole task with 100; it is not retried.
                    return 100;
                }
                if (result == 0) {
                    break;
                }
                // Seconds from the server's retry-after header, -1 when absent or invalid
                long retryAfter = -1L;
                Map<String, List<String>> responseHeaders = poster.responseHeaders;
                if (responseHeaders != null) {
                    try {
                        retryAfter = responseHeaders.containsKey("retry-after") ? Long.parseLong(responseHeaders.get("retry-after").get(0)) : -1L;
                    } catch (NumberFormatException e) {
                    }
                }
                // On 401 the credentials held by settings are released and the URL and headers
                // rebuilt. The first such 401 without a positive retry-after is retried at once
                // without consulting the policy; a second one, or one with retry-after, falls
                // through to the normal delay.
                if (poster.responseCode == 401) {
                    this.owner.settings.release();
                    resolveEndpoint();
                    if (this.url == null) {
                        return 101;
                    }
                    if (retriedAuth == 0 && retryAfter <= 0L) {
                        retriedAuth = 1;
                        continue;
                    }
                }
                // Converts seconds to milliseconds with a one-minute cap: retry-after 30 gives
                // 30000, 120 gives 60000, 0 gives 0.
                this.owner.state.delay = retryAfter > 60L ? 60000L : 1000L * retryAfter;
                // Only the policy's answer ends the retry loop here; a closed manager ends it
                // through the loop condition.
                proceed = this.owner.state.nextAttempt();
            }
            // A close during the attempts turns any result into 103.
            return !this.owner.closed ? result : 103;
        }

        private void resolveEndpoint() {
            // Cleared first so that a null from buildUrl leaves url null, which the callers turn
            // into 101.
            this.url = null;
            this.headers = null;
            String endpoint = this.source.getEndpoint();
            this.url = ReportUploader.buildUrl(this.owner.settings, endpoint);
            this.headers = this.owner.settings.buildHeaders("obus", endpoint);
        }
    }
}
