/*
 * Callback that receives the Exception when an operation fails.
 */
package app.core;

public interface ExceptionListener {
    void onFailure(Exception exc);
}
