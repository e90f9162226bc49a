/*
 * Unchecked scanner failure that carries a message and, where given, a cause.
 */
package app.core;

public class ScannerException extends RuntimeException {

    public ScannerException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public ScannerException(String message) {
        super(message);
    }

}
