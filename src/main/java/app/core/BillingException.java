/*
 * Checked exception carrying a BillingResult built from a response code and message; the result's
 * message becomes the exception's message, and the two-argument public form passes no cause.
 */
package app.core;

public final class BillingException extends Exception {
    BillingResult result;

    private BillingException(BillingResult result) {
        this(result, null);
    }

    public BillingException(int response, String message) {
        this(new BillingResult(response, message));
    }

    private BillingException(BillingResult result, Exception cause) {
        super(result.message, cause);
        this.result = result;
    }

    public BillingException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }
}
