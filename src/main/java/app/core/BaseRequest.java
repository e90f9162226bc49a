package app.core;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A request to one URL with the app's user agent; status holds the outcome code of the last run.
 */
public abstract class BaseRequest {
    protected final URL url;
    protected final String userAgent;
    public int status;

    protected BaseRequest(String url, String userAgent, Object unused) {
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(url, e);
        }
        this.userAgent = userAgent;
    }
}
