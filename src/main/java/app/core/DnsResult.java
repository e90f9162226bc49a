package app.core;

/**
 * A container class for DNS results and status.
 */
public final class DnsResult {

    /**
     * DNS check verdict.
     */
    public enum Verdict {
        /**
         * Codes 0 to 3 match the status values that DnsCheckService.finish sends to callbacks.
         */
        UNKNOWN(0),
        GOOD(1),
        UNCERTAIN(2),
        HIJACKED(3);

        /** Numeric verdict code. */
        final int code;

        /**
         * Constructor.
         * @param verdict Numeric verdict code.
         */
        Verdict(final int verdict) {
            code = verdict;
        }
    }
}
