package app.core;

/**
 * Callback that is handed the new token string when it changes.
 */
public interface TokenListener {
    void onTokenChanged(String token);
}
