package app.core;

/**
 * The integer under which PrefStore stores a value. It must be unique within one store.
 */
public interface Keyed {
    int getKey();
}
