package app.core;

/**
 * Outcome of a billing step: 0 is success, negative codes are the client's own failures.
 */
public final class BillingResult {
    public final int code;
    public final String message;

    public BillingResult(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
