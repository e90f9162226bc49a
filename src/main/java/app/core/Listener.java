package app.core;

/**
 * Called outside the store lock. Anything thrown is swallowed by PrefStore.
 */
public interface Listener<T> {
    void onSettingChanged(T pData);
}
