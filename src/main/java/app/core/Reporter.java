package app.core;

/**
 * Receiver of status request results.
 */
public interface Reporter {
}
