/*
 * Classifies connectivity, picks a network mode for each command type, and holds a process-wide
 * suspended flag behind synchronized accessors. resolveNetworkMode builds on getNetworkType. It
 * returns 2 when command 104 finds mobile data up; otherwise it mirrors types 0 and 1, and when
 * roaming it consults the command type and the stored network preference.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telteno.ms.settings.ApplicationSettings;

public final class NetworkStateHelper {

	private static final NetworkStateHelper instance = new NetworkStateHelper();
	private boolean suspended = false;

	public static final NetworkStateHelper getInstance() {
		return instance;
	}

	public static int resolveNetworkMode(Context context, int commandType) {
		final int netType = getNetworkType(context);
		int mode = 0;
		PrefStore store = ApplicationSettings.getInstance();
		boolean isUseCellularRequest = false;

		// Only command 104 checks the mobile network directly; if that network is connected or
		// connecting, the mode is 2 whatever the active network is.
		if (commandType == 104) {
			ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			isUseCellularRequest = info != null && info.isConnectedOrConnecting();
		}

		if (isUseCellularRequest) {
			mode = 2;
		} else {
			switch (netType) {
				case 0:
				case 1:
					mode = netType;
					break;
				case 4:
					// Roaming: only some command types may use the network
					switch (commandType) {
						case 101:
						case 103:
						case 104:
						case 105:
							mode = 1;
							break;
						case 102:
							Integer netMode = store.getInt(ApplicationSettings.Key.NETWORK_TO_USE);
							ApplicationSettings.NetworkToUseType[] netModes = ApplicationSettings.NetworkToUseType
								.values();
							// The stored setting must be a valid ordinal of NetworkToUseType,
							// because it is used directly as an array index.
							ApplicationSettings.NetworkToUseType nMode = netModes[netMode];

							// Example: roaming with command 102 gives 1 when the preference is
							// ALL_OPERATORS and 2 for any other choice; a command type not listed
							// here leaves mode at 0.
							if (nMode != ApplicationSettings.NetworkToUseType.ALL_OPERATORS) {
								mode = 2;
							} else {
								mode = 1;
							}

							break;
						default:
							break;
					}
					break;
			}
		}

		return mode;
	}

	public final synchronized void suspend() {
		suspended = true;
	}

	public final synchronized void resume() {
		suspended = false;
	}

	public final synchronized boolean isSuspended() {
		return suspended;
	}

	/**
	 * Returns 0 when not connected, 4 when connected while roaming, 1 otherwise.
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		int type = 0;

		if (info != null && info.isConnectedOrConnecting()) {

			if (info.isRoaming()) {
				type = 4;
			} else {
				type = 1;
			}
		}

		return type;
	}
}
