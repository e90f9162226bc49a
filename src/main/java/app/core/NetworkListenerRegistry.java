/*
 * Keeps a process-wide list of network listeners and enables the NetworkStateChangeReceiver
 * manifest component only while that list has members. Each newly added listener makes sure the
 * component is enabled, and a removal that leaves the list empty disables it. All list access and
 * component changes happen under the static lock object.
 */
package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.telteno.core.NetworkStateChangeReceiver;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.LinkedList;

public final class NetworkListenerRegistry {

	public LinkedList<NetworkListener> listeners = new LinkedList<>();

	private static NetworkListenerRegistry instance = null;
	public static Object lock = new Object();

	/**
	 * Creation is guarded by lock, so concurrent first calls share one instance.
	 */
	public static NetworkListenerRegistry getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new NetworkListenerRegistry();
			}
		}

		return instance;
	}

	public final boolean addListener(NetworkListener obj) {
		boolean added = false;

		synchronized (lock) {
			if (obj != null && listeners != null) {
				// A duplicate listener is rejected and returns false without touching the
				// component state.
				if (!listeners.contains(obj)) {
					final int targetState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
					Context ctx = MobileSecurityApplication.getAppContext();
					ComponentName componentName = new ComponentName(ctx, NetworkStateChangeReceiver.class);
					PackageManager packageManager = ctx.getPackageManager();
					int currentState = packageManager.getComponentEnabledSetting(componentName);

					// Comparing first avoids rewriting the setting. A component that was never
					// changed reports the default state, which differs from enabled, so the first
					// add writes it. DONT_KILL_APP keeps the app process running during the
					// change.
					if (currentState != targetState) {
						packageManager.setComponentEnabledSetting(componentName, targetState,
							PackageManager.DONT_KILL_APP);
					}

					added = listeners.add(obj);
				}
			}
		}

		return added;
	}

	public final boolean removeListener(NetworkListener obj) {
		boolean removed = false;

		synchronized (lock) {
			if (obj != null && listeners != null) {
				removed = listeners.remove(obj);

				// This runs even when obj was not in the list, so removing from an empty registry
				// still makes sure the receiver is disabled.
				if (0 == listeners.size()) {
					final int targetState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
					Context ctx = MobileSecurityApplication.getAppContext();
					ComponentName componentName = new ComponentName(ctx, NetworkStateChangeReceiver.class);
					PackageManager packageManager = ctx.getPackageManager();
					int currentState = packageManager.getComponentEnabledSetting(componentName);

					if (currentState != targetState) {
						packageManager.setComponentEnabledSetting(componentName, targetState,
							PackageManager.DONT_KILL_APP);
					}
				}
			}
		}

		return removed;
	}

	public interface NetworkListener {
		void onNetworkTypeChanged(int what);
	}
}
