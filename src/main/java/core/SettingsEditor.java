package core;

/**
 * A store that switches single settings on or off; applySetting is true when that changed anything.
 */
public interface SettingsEditor<K> {
    boolean applySetting(K key, Boolean enabled);
}
