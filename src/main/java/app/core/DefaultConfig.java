package app.core;

/**
 * Hands connectivity changes to the one attached listener.
 */
final class DefaultConfig implements NetworkSettingsHolder.Connector {
    private NetworkSettingsHolder.ChangeListener listener;

    @Override
    public synchronized boolean attach(NetworkSettingsHolder.ChangeListener listener) {
        this.listener = listener;
        return true;
    }

    @Override
    public void setConnected(boolean enabled) {
        NetworkSettingsHolder.ChangeListener l;
        synchronized (this) {
            l = listener;
        }
        if (l != null) {
            l.onChanged(enabled);
        }
    }
}
