/*
 * Service base that records foreground state: the compat methods call the platform foreground APIs
 * only while ScannerService.initialized is false, yet always update foregroundActive, and stopping
 * then calls onStopped.
 */
package app.core;

import android.app.Notification;
import android.app.Service;

public abstract class BaseForegroundService extends Service {
	boolean foregroundActive;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	protected abstract void onStopped();

	public final void startForegroundCompat(int id, Notification notification) {
		if(!ScannerService.initialized)
			super.startForeground(id, notification);
		foregroundActive = true;
	}

	public final void stopForegroundCompat() {
		// The flag and the onStopped hook run even when the platform call is skipped, so
		// subclasses see a stop either way.
		if(!ScannerService.initialized)
			super.stopForeground(true);

		foregroundActive = false;

		onStopped();
	}
}
