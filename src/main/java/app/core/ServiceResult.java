package app.core;

/**
 * The body a service answered with.
 */
public final class ServiceResult {
    public final String body;

    public ServiceResult(String body) {
        this.body = body;
    }
}
