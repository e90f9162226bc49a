/*
 * Carries any Throwable as the cause of an unchecked exception.
 */
package app.core;

public final class WrappedRuntimeException extends RuntimeException {
    public WrappedRuntimeException(Throwable t) {
        super(t);
    }
}
