/*
 * Binds to UltralightService's scanner interface, authenticates it, and turns settings into
 * ScanTrigger enabled states that are pushed to the service. connect starts and binds the service.
 * onServiceConnected registers a logger, sets the server address and credentials, and on success
 * stores the token, registers the status callback, applies the trigger settings and posts
 * MSG_SERVICE_CONNECTED. Failure posts MSG_SERVICE_UNAUTHORIZED, which unbinds. A main-looper
 * Handler delivers listener callbacks and deferred work such as settings changes from
 * onSettingChanged. When no service is bound, the scan methods return fixed defaults instead of
 * calling it.
 */
package app.core;

import com.telteno.ms.R;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.telteno.antivirus.InfectedFile;
import com.telteno.core.WifiConnectivityChangeReceiver;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.ui.ScanEventHandler;

import java.util.ArrayList;
import java.util.List;

public final class ScanServiceConnection implements Handler.Callback, Listener, ServiceConnection {
	
	/**
	 * Both callbacks run on the main thread, because they are posted through the main-looper
	 * handler.
	 */
	public interface ScanServiceListener {
		public void onConnected(ScanServiceConnection connection);
		public void onDisconnected();
	}
	
	private static final int MSG_START_ENABLE_TRIGGERS = 0x02;
	private static final int MSG_START_ENABLE_SCHEDULE = 0x03;
	private static final int MSG_SERVICE_UNAUTHORIZED = 0x5;
	private static final int MSG_SERVICE_CONNECTED = 0x6;
	private static final int MSG_SERVICE_DISCONNECTED = 0x7;
	/**
	 * Public codes; the message object for both is the list of names or paths built in
	 * reportInfected.
	 */
	public static final int MSG_SERVICE_REPORT_INFECTED = 0x8;
	public static final int MSG_SERVICE_REPORT_INFECTED_PC = 0x9;
	
	/**
	 * The state moves from disconnected to connecting in connect, and reaches connected only after
	 * the service accepts the credentials.
	 */
	private static final int STATE_DISCONNECTED = 0x0;
	private static final int STATE_CONNECTING = 0x1;
	private static final int STATE_CONNECTED = 0x2;

	private Context context = null;
	private Handler handler;
	
	/**
	 * Set in onServiceConnected and cleared in disconnect and onServiceDisconnected; null means
	 * every scan call falls back to its default.
	 */
	private volatile ScannerInterface scanService = null;
	private volatile int connectionState = STATE_DISCONNECTED;
	private final ScanServiceListener listener;
	
	/**
	 * Holds the module name reported by the service after a successful login; it stays empty until
	 * then.
	 */
	private String token = "";
	
	private ScanEventHandler scanEventHandler;
	/**
	 * Passed to the service so its log lines reach CrashLogger. INFO, WARN and ERROR map to the
	 * letters I, W and E, and every other priority is dropped.
	 */
	private Logger logCallback = new Logger.Stub() {
		@Override
		public void log(int priority, String tag, String msg) {
			switch (priority) {
			case Log.INFO:
				CrashLogger.log("I", tag, msg);
				break;
			case Log.WARN:
				CrashLogger.log("W", tag, msg);
				break;
			case Log.ERROR:
				CrashLogger.log("E", tag, msg);
				break;
			}
		}
	};
	
	private final ApplicationSettings settings;
	/**
	 * The same object is used for bindService and unbindService, as unbinding requires the
	 * connection that was bound.
	 */
	private final ServiceConnection serviceConnection = this;
	
	public synchronized void connect() {
		if (connectionState == STATE_DISCONNECTED) {
			// The service is both started and bound, so it keeps running after an unbind. The
			// start-type extra goes only with startService and is removed before bindService.
			Intent intent = new Intent(context, UltralightService.class);
			intent.putExtra("extra_data_starttype", 1);
			context.startService(intent);
			intent.removeExtra("extra_data_starttype");
			context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			// Marking the connection as connecting makes repeated connect calls do nothing until
			// onServiceConnected settles the state.
			connectionState = STATE_CONNECTING;
		} else if (connectionState == STATE_CONNECTED) {
			// Already connected: notify the listener again.
			handler.sendEmptyMessage(MSG_SERVICE_CONNECTED);
		}
	}
	
	/**
	 * Reached only from MSG_SERVICE_UNAUTHORIZED. It unregisters the status callback, ignoring
	 * remote failure, then unbinds and resets the state so connect can bind again.
	 */
	private synchronized void disconnect() {
		if (connectionState != STATE_DISCONNECTED) {
			try {
				scanService.unregisterStatusCallback(scanEventHandler);
			} catch (RemoteException e) {
				; // ignore
			}
			context.unbindService(serviceConnection);
			connectionState = STATE_DISCONNECTED;
			scanService = null;
		}
	}
	
	public ScanServiceConnection(ScanServiceListener listener, Context context) {
		this.listener = listener;
		this.context = context;
		// Handler messages, including listener callbacks, run on the main thread.
		this.handler = new Handler(Looper.getMainLooper(), this);
		settings = ApplicationSettings.getInstance();

        ApplicationSettings.getInstance().addListener(this);

		scanEventHandler = new ScanEventHandler();
		
		// Each trigger is ANDed with whether anti-virus is available, so all triggers are off when
		// it is not. ALLOW_MOBILE_DATA is off when AV_DATA_USAGE is 1. For example, with the
		// feature on and AV_DATA_USAGE 1, every trigger follows its setting except mobile data,
		// which is off.
		boolean featureAvailable = ProtectionFeature.ANTI_VIRUS.isEnabled(this.context);
		
		ScanTrigger.BOOT_SCAN.setEnabled(
				featureAvailable &&  settings.getBoolean(Key.IS_BOOT_SCAN_ENABLED));
		ScanTrigger.SD_CARD_SCAN.setEnabled(featureAvailable);
		ScanTrigger.ON_INSTALL_SCAN.setEnabled(featureAvailable);
		ScanTrigger.DOWNLOAD_SCAN.setEnabled(featureAvailable);
		ScanTrigger.SCHEDULED_SCAN.setEnabled(
				featureAvailable && settings.getBoolean(Key.SCHEDULED_SCAN));

		final boolean isDeviceConnectedToInternetOnly = 
				settings.getInt(Key.AV_DATA_USAGE) == 1;
		ScanTrigger.ALLOW_MOBILE_DATA.setEnabled(
						featureAvailable && !isDeviceConnectedToInternetOnly);
		
		// A scheduled scan left pending is retried at construction if scheduled scanning is
		// enabled.
		if (ScanTrigger.SCHEDULED_SCAN.enabled && 
			ApplicationSettings.getInstance().getBoolean(Key.SCHEDULED_SCAN_PENDING)) {
			ScanScheduler.scheduleRetry();
		}
	}

	public synchronized String getToken() {
		return token;
	}
	
	public synchronized void startScan() {
		if (scanService != null) {
			try {
				// The result is ignored and a RemoteException is swallowed, so the call is
				// fire-and-forget.
				scanService.queueSystemScan();
			} catch (RemoteException e) {
				;
			}
		}
	}
	
	/**
	 * Also re-sends the wakeup intent. Returns true when not connected or when the call fails.
	 * Otherwise it is true only if queueMemoryScan(false) returns 0.
	 */
	public synchronized boolean isClean() {
		boolean isClean = true;
		if (scanService != null) {
			try {
				Intent intent = NotificationUtils
						.createIntent(context, -24);
				scanService.setLaunchIntent(intent);
				isClean = scanService.queueMemoryScan(false) == 0;
			} catch (RemoteException e) {
				;
			}
		}
		
		return isClean;
	}
	
	public synchronized boolean isPathClean(String path) {
		boolean isClean = true;
		if (scanService != null) {
			try {
				// Returns true when not connected, when the call fails, or when queueDirectoryScan
				// returns 0.
				isClean = scanService.queueDirectoryScan(path, false) == 0;
			} catch (RemoteException e) {
				;
			}
		}
		
		return isClean;
	}
	
	/**
	 * With skipQueue, returns the result of registerScanCallback. When queued, it reports true once unregisterScanCallback
	 * returns. It returns false when not connected or on a RemoteException.
	 */
	public synchronized boolean scanItem(ScanListener item, boolean skipQueue) {
		boolean success = false;
		if (scanService != null) {
			try {
				if (skipQueue) {
					success = scanService.registerScanCallback(item);
				} else {
					scanService.unregisterScanCallback(item);
					success = true;
				}
			} catch (RemoteException e) {
			}
		}
		
		return success;
	}
	
	/**
	 * Reports infected files to the service and returns how many of them are inside archives.
	 */
	public synchronized int reportInfected(List<InfectedFile> infectedFiles) {
		int archives = 0;
		
		if (scanService != null && infectedFiles != null && infectedFiles.size() != 0) {
			boolean isParentalControlEnabled = 
					ProtectionFeature.PARENTAL_CONTROL.isEnabled(context);
			List<String> pcInfections = new ArrayList<String>();
			List<String> avInfections = new ArrayList<String>();
			
			for (InfectedFile file : infectedFiles) {
				// Archive entries go to the parental-control list by path when that feature is on,
				// otherwise to the removal list by name. For example, with parental control on,
				// file A outside an archive and B inside one give a removal list of A's name, a
				// parental list of B's path, and a return value of 1.
				if (file.inArchive) {					
					archives++;
					
					if (isParentalControlEnabled) {
						pcInfections.add(file.path);
					} else {
						avInfections.add(file.name);
					}
				} else {
					avInfections.add(file.name);
				}
			}
			
			if (avInfections.size() > 0) {
				// The removal is deferred to the main-thread handler instead of calling the
				// service from the caller.
				handler.sendMessage(
						handler.obtainMessage(MSG_SERVICE_REPORT_INFECTED, avInfections));
			}
			
			if (pcInfections.size() > 0) {
				handler.sendMessage
					(handler.obtainMessage(MSG_SERVICE_REPORT_INFECTED_PC, pcInfections));
			}
		}
		
		return archives;
	}
	
	public synchronized void applySettings(boolean isEnabled, boolean updateSettings) {
		if (updateSettings) {
			// The listener is detached during the batch edit so these writes do not re-enter
			// onSettingChanged, and it is re-attached after commit.
			ApplicationSettings.getInstance().removeListener(this);
			settings.beginBatchEdit();
			settings.putBoolean(Key.VIRUS_SCAN_UPON_INSTALLATION, isEnabled);
			settings.putBoolean(Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED, isEnabled);
			settings.commit();
			ApplicationSettings.getInstance().addListener(this);
		}
		
		boolean featureAvailable = ProtectionFeature.ANTI_VIRUS.isEnabled(context);
		
		ScanTrigger.BOOT_SCAN.setEnabled(
				featureAvailable && settings.getBoolean(Key.IS_BOOT_SCAN_ENABLED));
		ScanTrigger.SD_CARD_SCAN.setEnabled(featureAvailable);
		ScanTrigger.ON_INSTALL_SCAN.setEnabled(featureAvailable);
		ScanTrigger.DOWNLOAD_SCAN.setEnabled(featureAvailable);
		ScanTrigger.SCHEDULED_SCAN.setEnabled(
				featureAvailable && settings.getBoolean(Key.SCHEDULED_SCAN));
		final boolean isDeviceConnectedToInternetOnly = 
				settings.getInt(Key.AV_DATA_USAGE) == 1;
		
		ScanTrigger.ALLOW_MOBILE_DATA.setEnabled(
					featureAvailable && !isDeviceConnectedToInternetOnly);
		
		// Unlike onSettingChanged, this pushes the triggers to the service at once, on the
		// caller's thread.
		applyScanSettings();
	}
	
	public synchronized ScannerInterface getService() {
		return scanService;
	}
	
	@Override
	public void onSettingChanged(Object key) {
		// Changes to these keys recompute the trigger flags; the schedule keys only refresh the
		// scheduled scan, and all other keys are ignored.
		List<Key> avKeysToAffect = new ArrayList<Key>();
		
		avKeysToAffect.add(Key.VIRUS_SCAN_UPON_INSTALLATION);
		avKeysToAffect.add(Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED);
		avKeysToAffect.add(Key.IS_BOOT_SCAN_ENABLED);
		avKeysToAffect.add(Key.AV_DATA_USAGE);
		
		ProtectionFeature feature = ProtectionFeature.ANTI_VIRUS;
		ProtectionFeature.AccessLevel level =  ProtectionFeature.AccessLevel.forCurrentSubscription();
		// Changes take effect only while the current subscription grants anti-virus access;
		// otherwise nothing is updated.
		if (level.grantsAccess(context, feature)) {		
			if(avKeysToAffect.contains(key)) {
				ScanTrigger.BOOT_SCAN.setEnabled(
						settings.getBoolean(Key.IS_BOOT_SCAN_ENABLED));
				ScanTrigger.SD_CARD_SCAN.setEnabled(
						settings.getBoolean(Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED));
				ScanTrigger.ON_INSTALL_SCAN.setEnabled(
						settings.getBoolean(Key.VIRUS_SCAN_UPON_INSTALLATION));
				// The download trigger follows the same on-install setting as ON_INSTALL_SCAN.
				ScanTrigger.DOWNLOAD_SCAN.setEnabled(
						settings.getBoolean(Key.VIRUS_SCAN_UPON_INSTALLATION));
				final boolean isDeviceConnectedToInternetOnly = 
						settings.getInt(Key.AV_DATA_USAGE) == 1;
				// Unlike the constructor, these flags are not ANDed with feature availability,
				// because the access check above already gates them.
				ScanTrigger.ALLOW_MOBILE_DATA.setEnabled(!isDeviceConnectedToInternetOnly);

				// Posting defers the push to the service to the main thread.
				handler.sendEmptyMessage(MSG_START_ENABLE_TRIGGERS);
			} else if (key == Key.SCAN_FREQUENCY
					|| key == Key.SCAN_DAY
					|| key == Key.SCAN_TIME
					|| key == Key.SCHEDULED_SCAN) {
				handler.sendEmptyMessage(MSG_START_ENABLE_SCHEDULE);
			}
		}
	}
	
	public synchronized void enableScheduledScan(boolean on) {
		// Only true does anything. It clears the pending flag and disables the connectivity
		// receiver if it is not already disabled, using DONT_KILL_APP so the process keeps
		// running. It then schedules a retry when scheduled scanning is on.
		if (on) {
			final Context context = this.context;
			
			ApplicationSettings.getInstance().putBoolean(Key.SCHEDULED_SCAN_PENDING, false);
			ComponentName component = new ComponentName(context, WifiConnectivityChangeReceiver.class);
			PackageManager pm = context.getPackageManager();
			
			if (pm.getComponentEnabledSetting(component) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
				pm.setComponentEnabledSetting(
						component,
	                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
	                    PackageManager.DONT_KILL_APP);
			}
			
			if (ApplicationSettings.getInstance().getBoolean(Key.SCHEDULED_SCAN)) {
				ScanScheduler.scheduleRetry();
			}
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Every message is handled on the main thread while holding the instance lock, the same
		// lock the public methods take.
		synchronized (this) {
			switch (msg.what) {
			case MSG_START_ENABLE_TRIGGERS:
				applyScanSettings();
				break;
				
			case MSG_START_ENABLE_SCHEDULE: {
					ScanTrigger.SCHEDULED_SCAN.setEnabled(
						settings.getBoolean(ApplicationSettings.Key.SCHEDULED_SCAN));
					// The enabled flag is refreshed before triggering, so the scheduled scan sees
					// the latest setting.
					ScanTrigger.SCHEDULED_SCAN.trigger();
					
					final Context context = this.context;
					ApplicationSettings.getInstance().putBoolean(Key.SCHEDULED_SCAN_PENDING, false);
					ComponentName component = new ComponentName(context, WifiConnectivityChangeReceiver.class);
					PackageManager pm = context.getPackageManager();
					
					if (pm.getComponentEnabledSetting(component) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
						pm.setComponentEnabledSetting(
								component,
		                    	PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
		                    	PackageManager.DONT_KILL_APP);
					}
				}
				break;
				
			case MSG_SERVICE_CONNECTED:
				if (listener != null) {
					listener.onConnected(this);
				}
				break;
				
			case MSG_SERVICE_DISCONNECTED:
				if (listener != null) {
					listener.onDisconnected();
				}
				break;
				
			case MSG_SERVICE_UNAUTHORIZED:
				// On failed authentication the connection is torn down and the listener is then
				// told it is disconnected.
				disconnect();
				handler.sendEmptyMessage(MSG_SERVICE_DISCONNECTED);
				break;
			case MSG_SERVICE_REPORT_INFECTED:
				try {
					@SuppressWarnings("unchecked")
					ArrayList<String> infected = (ArrayList<String>) msg.obj;
					if (scanService != null) {
						scanService.removeFiles(infected);
					}
				} catch (RemoteException e) {
					;
				}
				break;
				
			case MSG_SERVICE_REPORT_INFECTED_PC:
				// The parental-control paths replace the monitor's queue, cleared and refilled
				// under its lock. Any queued MSG_CHECK_ACCESS is dropped and one new one is
				// posted, which starts the one-path-at-a-time flow.
				InfectionStatusMonitor monitor = ProtectionManager.getInstance().settingsHelper;
				
				if (monitor != null) {
					@SuppressWarnings("unchecked")
					ArrayList<String> infected = (ArrayList<String>) msg.obj;
					synchronized (InfectionStatusMonitor.lock) {
						if (monitor.pendingPaths == null) {
							monitor.pendingPaths = new ArrayList<String>();
						}
						monitor.pendingPaths.clear();
						monitor.pendingPaths.addAll(infected);
					}
					
					monitor.handler.removeMessages(InfectionStatusMonitor.MSG_CHECK_ACCESS);
					monitor.handler.sendEmptyMessage(InfectionStatusMonitor.MSG_CHECK_ACCESS);
				}
				break;
			
			default:
				return false;
			}

			return true;
		}
	}
	
	/**
	 * Every caller holds the instance lock. A RemoteException from any push skips the remaining
	 * pushes and the scheduled-scan trigger.
	 */
	private void applyScanSettings() {
		if (scanService != null) {
			try {
				ScanTrigger.BOOT_SCAN.notifyListener(scanService);
				ScanTrigger.SD_CARD_SCAN.notifyListener(scanService);
				ScanTrigger.ON_INSTALL_SCAN.notifyListener(scanService);
				ScanTrigger.DOWNLOAD_SCAN.notifyListener(scanService);
				ScanTrigger.ALLOW_MOBILE_DATA.notifyListener(scanService);
				ScanTrigger.SCHEDULED_SCAN.trigger();
			} catch (RemoteException e) {
				;
			}
		}
	}
	
	@Override
	public void onServiceConnected(ComponentName classname, IBinder service) {
		synchronized(this) {
			scanService = ScannerInterface.Stub.asInterface(service);
			
			try {
				scanService.registerLogger(logCallback);
				
				// Credentials must have exactly two entries; otherwise, or if setCredentials
				// returns false, the connection is treated as unauthorized.
				String[] credentials = context.getResources().getStringArray(R.array.credentials);
				scanService.setServerAddress("https://auth.example/doorman/v1/tokens");			
				
				if (credentials == null || credentials.length != 2 
					|| !scanService.setCredentials(credentials[0], credentials[1])) {
					handler.sendEmptyMessage(MSG_SERVICE_UNAUTHORIZED);
				} else {
					token = scanService.getModuleInfo().moduleName;
					// This is the only place the state becomes connected, after the credentials
					// are accepted.
					connectionState = STATE_CONNECTED;
					
					scanService.registerStatusCallback(scanEventHandler);
					
					Intent wakeupIntent = NotificationUtils.createIntent(context, -24);
					scanService.setLaunchIntent(wakeupIntent);
					
					// Settings are pushed before the listener is notified, so the listener sees a
					// configured service.
					applyScanSettings();
					
					handler.sendEmptyMessage(MSG_SERVICE_CONNECTED);
				}
			} catch (RemoteException e) {
				// Any remote failure during setup is handled like rejected credentials.
				handler.sendEmptyMessage(MSG_SERVICE_UNAUTHORIZED);
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		synchronized(this) {
			// The state is reset without notifying the listener, so a later connect starts and
			// binds again.
			scanService = null;
			connectionState = STATE_DISCONNECTED;
		}
	}
}
