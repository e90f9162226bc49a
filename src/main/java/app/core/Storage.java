package app.core;

/**
 * A persistent string store (UpdaterPreferences keeps one in preferences).
 */
public interface Storage {
    String getString(String key, String defaultValue);

    void putString(String key, String value);
}
