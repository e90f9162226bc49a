package app.core;

/**
 * Exception indicating that no service is available.
 *
 */
public final class NoServiceException extends Exception {

    /**
     * Constructor.
     * 
     * @param reason The exception message.
     */
    public NoServiceException(String reason) {
        // Callers in performCheck map this exception to result code 102.
        super(reason);
    }

}
