package app.core;

import java.util.Map;

/**
 * Stores boolean flags by name and settings keyed by Listener.
 */
public interface FlagStore {
    boolean applyFlags(boolean clearAll, Map<String, Boolean> flags);

    void putFlag(String flag, boolean enabled);

    boolean removeListener(Listener setting);

    boolean addListener(Listener setting);

    int getCode(String setting);
}
