package app.core;

/**
 * Told when the app is reset to its first-start state.
 */
public interface ResetListener {
    void onReset();
}
