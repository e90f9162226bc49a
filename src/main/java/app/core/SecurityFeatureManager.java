/*
 * Process-wide coordinator of anti-theft features, created once at class load around the
 * application context. enableProtection and disableProtection work as a pair. Enabling removes
 * AdminCommandTracker from the service helper's rules, enables the sound alarm component and, when
 * the finder feature is on, starts the location service. Disabling undoes each of these steps and
 * puts the tracker rule back. The class also lazily creates feature components, toggles SD-card
 * monitoring, reacts to ScreenLockManager state changes and reports whether a remote command can
 * run on this device.
 */
package app.core;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.telteno.antitheft.SoundAlarmService;
import com.telteno.antitheft.receiver.OnSdCardMountedReceiver;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.ui.SettingChangedNotificationActivity;

public final class SecurityFeatureManager implements ScreenLockManager.StateListener {

    /**
     * Built lazily by getListeners. The other two component fields are built the same way by their
     * getters, all under the instance lock.
     */
    private ScreenLockManager listeners = null;

    private ScanScheduler locationFeature = null;

    private AntiTheftCommandSender wipeFeature = null;

    /**
     * Eager creation means the constructor's call for the application context runs the first time
     * this class is loaded.
     */
    private static SecurityFeatureManager instance = new SecurityFeatureManager();
    
    public boolean enabled = false;
    
    private boolean sdCardRunning = false;
    private boolean locationRunning = false;
    
    public final Context context;
    public final ContentResolver contentResolver;
    
	private SecurityFeatureManager() {
		this.context = MobileSecurityApplication.getAppContext();
		this.contentResolver = this.context.getContentResolver();
	}
	
    /**
     * Enables the sound alarm service and, when the finder feature is on,
     * starts the location monitoring.
     */
    public synchronized boolean enableProtection() {
    	ProtectionManager.getInstance().getServiceHelper().removeRule(AdminCommandTracker.getInstance());
    	
    	// Enable sound alarm service
    	ComponentName alarmService = new ComponentName(context, SoundAlarmService.class);
    	PackageManager pm = context.getPackageManager();
    	// The setting is written only when it differs. DONT_KILL_APP keeps the running process
    	// alive while the component state changes.
    	if (pm.getComponentEnabledSetting(alarmService) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
    		pm.setComponentEnabledSetting(alarmService, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
    				PackageManager.DONT_KILL_APP);
    	}
   
		if (context.getResources().getBoolean(ProtectionFeature.FINDER.titleResId)
				|| context.getResources().getBoolean(ProtectionFeature.FINDER.descriptionResId)) {
			// The static instance is this object, so this is the same ScreenLockManager that
			// getListeners hands out elsewhere.
			instance.getListeners().setMonitoring(false);
			ServiceController.getInstance(context).start();
			// Recorded so disableProtection stops the service only when this method started it.
			locationRunning = true;
		}
		
		// Always true; none of the steps above report failure.
		return true;
    }

    public synchronized void disableProtection() {
    	// Turn location monitoring off if enabled
    	if (locationRunning) {
    		ServiceController.getInstance(context).stop();
    		locationRunning = false;
    	}
    	
        // Unregister screen listeners and disable alarm service
    	UserPresentReceiver.unregister(context);
    	ComponentName alarmService = new ComponentName(context, SoundAlarmService.class);
    	PackageManager pm = context.getPackageManager();
    	if (pm.getComponentEnabledSetting(alarmService) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
    		pm.setComponentEnabledSetting(alarmService, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
    				PackageManager.DONT_KILL_APP);
    	}
    	
    	ProtectionManager.getInstance().getServiceHelper().addRule(AdminCommandTracker.getInstance());
    }

    /**
     * Returns command executor component
     */
    public synchronized RemoteCommand getRemoteCommands() {
        return RemoteCommand.getInstance();
    }

    /**
     * Returns listeners management component
     */
    public synchronized ScreenLockManager getListeners() {
        if (listeners == null) {
            listeners = new ScreenLockManager();
        }
        return listeners;
    }

    /**
     * Returns Location service component
     */
    public synchronized CredentialStore getLocationService() {
        // The field is declared as ScanScheduler and returned as CredentialStore. It is created
        // once with the application context.
        if (locationFeature == null) {
            locationFeature = new ScanScheduler(context);
        }
        return locationFeature;
    }

    
    /**
     * Returns wipe service component
     */
    public synchronized AntiTheftCommandSender getWipeService() {
        if (wipeFeature == null) {
        	wipeFeature = new AntiTheftCommandSender(context);
        }
        return wipeFeature;
    }

    /**
     * Returns SecurityFeatureManager singleton instance
     */
    public static SecurityFeatureManager getInstance() {
        return instance;
    }

    // Enables or disables SD card monitoring
    public void setSdCardMonitoring(boolean enable) {
        // When AdminChecks.isDisabled() is true, nothing changes: the listener, the receiver
        // component and the service all stay as they are.
        if (AdminChecks.isDisabled()) {
            return;
        }
        if (enable) {
            // Registers this object so onStateChanged receives state changes from
            // ScreenLockManager.
            getListeners().addListener(this);
            // The device ID is stored only when none exists yet, so later enables keep the first
            // value.
            if (RemoteCommand.getInstance().getStoredId() == null) {
            	String deviceId = DeviceIdProvider.getDeviceId(MobileSecurityApplication.getAppContext());
            	RemoteCommand.getInstance().setStoredId(deviceId);
            }
        }
        else {
            getListeners().removeListener(this);
        }

        ComponentName componentName = new ComponentName(context, OnSdCardMountedReceiver.class);
        PackageManager pm = context.getPackageManager();
        int targetEnabledSetting = (enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        if (pm.getComponentEnabledSetting(componentName) != targetEnabledSetting) {
            pm.setComponentEnabledSetting(componentName, targetEnabledSetting, PackageManager.DONT_KILL_APP);
        }
        // This starts or stops the same ServiceController used by enableProtection and
        // disableProtection, without updating locationRunning.
        if (enable) {
            ServiceController.getInstance(context).start();
            return;
        }
        ServiceController.getInstance(context).stop();
    }

    @Override
    public final void onStateChanged(boolean state) {
        // Only a change to false acts; a true state is ignored.
        if (!state) {
            int availableFeatures = 0;
            // With the finder feature on, the notification is shown only if the lock command is
            // enabled, and it carries feature value 2. Without the finder feature the value is 0.
            if (context.getResources().getBoolean(ProtectionFeature.FINDER.titleResId)
                    || context.getResources().getBoolean(ProtectionFeature.FINDER.descriptionResId)) {
                if (!getRemoteCommands().getEnabledCommands().contains(RemoteCommand.Command.COMMAND_LOCK)) {
                    return;
                }
                availableFeatures = 2;
            }
            
            Intent intent = new Intent(context, SettingChangedNotificationActivity.class);
            // NEW_TASK is needed because the context is the application context, not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("extra_setting_notification_type", 50001);
            intent.putExtra("extra_setting_notification_feature_type", availableFeatures);
            context.startActivity(intent);
        }
    }

    public final boolean executeCommand(final RemoteCommand.Command command) {
        boolean commandAvailableLocally = false;
        // For example, COMMAND_LOCK with device admin enabled but no password set gives false when
        // the activation URL check holds. COMMAND_ALARM is always available, and commands without
        // a case fall to default and give false.
        switch (command) {
            case COMMAND_LOCATE:
                commandAvailableLocally = new LocationChecker(context).isLocationEnabled();
                break;               
            case COMMAND_LOCK:
            case COMMAND_WIPE:
                ActivationHelper.getInstance();
                boolean isActivationUrlAvailable = !"https://portal.example/activate/v2/".isEmpty();
                // Anti-theft is refused only when the activation URL is available and no password
                // is set; in every other case it is allowed.
                boolean isAntiTheftAllowed = isActivationUrlAvailable && !getListeners().isPasswordSet() ? false : true;
                commandAvailableLocally = DeviceAdminManager.getInstance().isAdminEnabled() && isAntiTheftAllowed;
                break;              
            case COMMAND_ALARM:
            	commandAvailableLocally = true;
            	break;
            default:
                break;
        }
        return commandAvailableLocally;   
    }
}
