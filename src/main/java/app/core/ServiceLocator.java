/*
 * Holds one process-wide set of Wi-Fi collaborators and builds each one lazily on first request,
 * using the application context from MobileSecurityApplication. Asking for the engine first builds
 * the scanner and the config, then passes them into a WifiStateController. Every accessor is
 * synchronized, so concurrent first calls share one instance of each object.
 */
package app.core;

import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;

public final class ServiceLocator {

    private final Context context;
    private static ServiceLocator instance = null;
    private NetworkSettingsHolder.TriggerListener engine;
    private NetworkSettingsHolder.WifiConfigSource scanner;
    private NetworkSettingsHolder.Connector config;

    /**
     * Synchronized on the class, so two threads cannot both create the locator. The context is
     * fetched at that moment, so it must already be available.
     */
    public synchronized static ServiceLocator getInstance() {
        if (instance == null) {
            instance = new ServiceLocator(MobileSecurityApplication.getAppContext());
        }

        return instance;
    }

    private ServiceLocator(Context pContext) {
        this.context = pContext;
    }

    /**
     * Calls getScanner and getConfig on the same instance monitor; this works because Java
     * monitors are reentrant.
     */
    public synchronized final NetworkSettingsHolder.TriggerListener getEngine() {
        if (engine == null) {
            engine = new WifiStateController(context, getScanner(), getConfig());
        }
        return engine;
    }

    /**
     * Private, so a scanner is obtained only through getEngine.
     */
    synchronized private NetworkSettingsHolder.WifiConfigSource getScanner() {
        if (scanner == null) {
            scanner = new ScannerImpl(context);
        }
        return scanner;
    }

    public final synchronized NetworkSettingsHolder.Connector getConfig() {
        if (config == null) {
            config = new DefaultConfig();
        }
        return config;
    }
}
