/*
 * Coordinates the app's protection features from one process-wide instance. start() moves state
 * from -2 (not started) to -1 and runs a startup task, on the caller's thread or a new one, that
 * applies the features its resources mark available and connects the scan service. State becomes
 * 64 when that connection succeeds or anti-virus is unavailable, and 1 after a disconnect. Feature
 * changes end in applyFeature, called directly, from subscription changes, or via main-thread
 * handler messages (what 2 applies a feature, what 3 re-checks remote sign-in). reset() disables
 * everything, wipes stored settings and returns state to -2 so start() can run again, while
 * registered StateListeners hear each notified state.
 */
package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telteno.applicationcontrol.ApplicationControlService;
import com.telteno.core.NetworkStateChangeReceiver;
import com.telteno.core.OnBootReceiver;
import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.browserhistory.SafeBrowsingService;
import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.cosmos.CosmosManager;
import com.telteno.ms.dis.DisManager;
import com.telteno.ms.engine.ApplicationStartupDialogTypeProvider;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.MspPushReceivedHandler;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.tracking.local.LocalStatsManager;
import com.telteno.ms.tracking.local.businesslogic.LocalStatsBusinessLogic;
import com.telteno.ms.tracking.local.businesslogic.LocalStatsBusinessLogicImpl;
import com.telteno.ms.ui.ScanStateHandler;
import com.telteno.ms.ups.UpsManager;
import com.telteno.parentalcontrol.ParentalControlSettings;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public final class ProtectionManager implements Handler.Callback, SubscriptionManager.StateListener, ScanServiceConnection.ScanServiceListener, ResetListener, Listener {
    private PackageChangeReceiver packageReceiver;
    private AppControlManager scanStateStore;
    public final LocalStatsBusinessLogic localStats;
    private static ProtectionManager sInstance = null;
    /**
     * -2 means never started or reset, -1 means starting; notifyState later sets 64 when ready and
     * 1 after the scan service disconnects. Volatile so threads reading it outside the lock see
     * the latest value.
     */
    public volatile int state = -2;
    /**
     * True only while a synchronous start runs its task; in that window postFeatureChange applies
     * changes on the calling thread instead of posting them to the handler.
     */
    private boolean runSync = false;
    private LinkedList<StateListener> listeners = null;
    /**
     * Holds one abortable receiver per ServiceReason; created on first registration and set back
     * to null once empty.
     */
    private Map<ServiceReason, AbortableReceiver> receivers;
    public InfectionStatusMonitor settingsHelper = null;
    public ScanServiceConnection antiVirus = null;
    private ServiceInfoRequester.RuleChecker serviceHelper = null;
    /**
     * Delivers posted messages to handleMessage on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private ScanStateHandler scanStateHandler = null;

    public interface StateListener {
        void onStateChanged(int state);
    }

    @Override
    public final void onSettingChanged(Object theKey) {
        ApplicationSettings.Key key = (ApplicationSettings.Key) theKey;
        // Only changes to the client id, client password or sign-in flag trigger a re-check,
        // posted as message 3 so it runs on the main thread.
        if (key == ApplicationSettings.Key.CCR_CLIENT_UUID || key == ApplicationSettings.Key.CCR_CLIENT_PASSWORD || key == ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL) {
            this.handler.sendEmptyMessage(3);
        }
    }

    private ProtectionManager() {
        this.listeners = new LinkedList();
        this.settingsHelper = new InfectionStatusMonitor();
        Context appContext = MobileSecurityApplication.getAppContext();
        this.localStats = new LocalStatsBusinessLogicImpl(appContext);
    }

    /**
     * The method lock and the inner block both lock the class object, so concurrent first callers
     * still get one shared instance.
     */
    public static synchronized ProtectionManager getInstance() {
        ProtectionManager instance;
        synchronized (ProtectionManager.class) {
            if (sInstance == null) {
                sInstance = new ProtectionManager();
            }
            instance = sInstance;
        }
        return instance;
    }

    /**
     * Created on first use under the instance lock and then reused; reset() does not drop it.
     */
    public final synchronized AppControlManager getScanStateStore() {
        if (this.scanStateStore == null) {
            this.scanStateStore = new AppControlManager(MobileSecurityApplication.getAppContext());
        }
        return this.scanStateStore;
    }

    public final synchronized ServiceInfoRequester.RuleChecker getServiceHelper() {
        if (this.serviceHelper == null) {
            this.serviceHelper = new ServiceInfoRequester.RuleChecker(MobileSecurityApplication.getAppContext());
        }
        return this.serviceHelper;
    }

    /**
     * Undoes start(): notifications are cancelled, network handling is restored and each feature
     * is applied as disabled with persist true before the stored settings are wiped.
     */
    public final void reset(Context context) {
        synchronized (this) {
            new AppNotifier(MobileSecurityApplication.getAppContext()).notificationManager.cancelAll();
            DeviceAdminManager instance = DeviceAdminManager.getInstance();
            if (instance.isAdminEnabled()) {
                // A SecurityException while removing the admin is swallowed so the rest of the
                // reset still runs.
                try {
                    instance.policyManager.removeActiveAdmin(instance.adminComponent);
                } catch (SecurityException e) {
                }
            }
            NetworkStateHelper instance2 = NetworkStateHelper.getInstance();
            // start() suspends this helper, so reset resumes it.
            if (instance2.isSuspended()) {
                instance2.resume();
            }
            NetworkListenerRegistry instance3 = NetworkListenerRegistry.getInstance();
            synchronized (NetworkListenerRegistry.lock) {
                if (instance3.listeners != null) {
                    instance3.listeners.clear();
                    Context appContext = MobileSecurityApplication.getAppContext();
                    ComponentName componentName = new ComponentName(appContext, NetworkStateChangeReceiver.class);
                    PackageManager packageManager = appContext.getPackageManager();
                    // 2 is the disabled component state; flag 1 keeps the app process alive while
                    // the setting changes.
                    if (packageManager.getComponentEnabledSetting(componentName) != 2) {
                        packageManager.setComponentEnabledSetting(componentName, 2, 1);
                    }
                }
            }
            SubscriptionManager.getInstance().removeListener(this);
            PrefStore instance4 = ApplicationSettings.getInstance();
            SecurityFeatureManager.getInstance().disableProtection();
            applyFeature(ProtectionFeature.ANTI_VIRUS.ordinal(), false, true, false);
            applyFeature(ProtectionFeature.BROWSING_PROTECTION.ordinal(), false, true, false);
            applyFeature(ProtectionFeature.BANKING_PROTECTION.ordinal(), false, true, false);
            applyFeature(ProtectionFeature.FINDER.ordinal(), false, true, false);
            applyFeature(ProtectionFeature.APPLICATION_PRIVACY.ordinal(), false, true, false);
            applyFeature(ProtectionFeature.PARENTAL_CONTROL.ordinal(), false, true, false);
            // Read before the settings are cleared below so this one flag can be written back
            // afterwards and survive the reset.
            boolean accessibilityEnabledOnce = ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.USER_ENABLED_ACCESSIBILITY_ONCE);
            SecurityFeatureManager.getInstance().getRemoteCommands().reset();
            getScanStateStore().resetAdHocTime();
            ParentalControlSettings.getInstance().clear();
            PrefStore.clearSettings(context);
            FsmsUpdateInformation instance5 = FsmsUpdateInformation.getInstance(context);
            instance5.reset();
            instance5.refresh();
            this.scanStateHandler = null;
            instance4.clear();
            // Back to not started so a later start() call is accepted; listeners are not told
            // about this change.
            this.state = -2;
            SubscriptionManager instance6 = SubscriptionManager.getInstance();
            Message obtainedMessage = instance6.handler.obtainMessage(101);
            instance6.handler.sendMessage(obtainedMessage);
            if (accessibilityEnabledOnce) {
                ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.USER_ENABLED_ACCESSIBILITY_ONCE, true);
            }
        }
    }

    /**
     * A listener already present is ignored. A new one hears the current state at once if startup
     * has finished (state neither -1 nor -2), so listeners added after 64 still receive it.
     */
    public final synchronized void addListener(StateListener stateListener) {
        if (!this.listeners.contains(stateListener)) {
            this.listeners.add(stateListener);
            if (this.state != -1 && this.state != -2) {
                stateListener.onStateChanged(this.state);
            }
        }
    }

    public final synchronized void removeListener(StateListener stateListener) {
        this.listeners.remove(stateListener);
    }

    /**
     * Iterates over a copy, so a listener may add or remove listeners from inside its callback.
     * Reaching 64 also creates the notification channels.
     */
    private synchronized void notifyState(int newState) {
        this.state = newState;
        if (this.state == 64) {
            AppNotifier.createNotificationChannels(MobileSecurityApplication.getAppContext(), true);
        }
        Iterator it = new LinkedList(this.listeners).iterator();
        while (it.hasNext()) {
            ((StateListener) it.next()).onStateChanged(this.state);
        }
    }

    /**
     * Does nothing unless state is -2, so repeated calls are ignored until reset(). With
     * runSynchronously true the whole task runs on the caller's thread while this lock is held and
     * runSync is cleared afterwards; otherwise the task runs on a new thread and start() returns
     * with state still -1.
     */
    public final synchronized void start(boolean runSynchronously, boolean forceRegistration) {
        if (this.state == -2) {
            this.runSync = runSynchronously;
            this.state = -1;
            // Only on API 26 and later.
            if (Build.VERSION.SDK_INT >= 26) {
                ProtectionService.startProtection(MobileSecurityApplication.getAppContext(), true);
            }
            // Brings up the available features and registers the push token
            final class StartupTask implements Runnable, SuccessListener {
                private ProtectionManager manager;
                private boolean forceRegistration;
                private Context context;

                StartupTask(ProtectionManager manager, boolean forceRegistration) {
                    this.manager = manager;
                    this.forceRegistration = forceRegistration;
                    this.context = MobileSecurityApplication.getAppContext();
                }

                @Override
                public final void run() {
                    manager.getServiceHelper().addRule(new MspPushReceivedHandler(context));
                    TrialDateProvider.getInstance(context).update();
                    ServiceState serviceState = SubscriptionManager.getInstance().getServiceState();
                    boolean expired = false;
                    if (serviceState == ServiceState.Expired) {
                        ActivationHelper.getInstance();
                        expired = true;
                    }
                    // Expired or Undefined make this false; every other state, Free included,
                    // counts as active here, unlike onServiceStateChanged. Example: Free gives
                    // active true, so finder and parental control settings are persisted below.
                    boolean active = !expired && serviceState != ServiceState.Undefined;
                    ComponentName componentName = new ComponentName(context, OnBootReceiver.class);
                    PackageManager packageManager = context.getPackageManager();
                    // 1 is the enabled component state; written only when the receiver is not
                    // already enabled.
                    if (packageManager.getComponentEnabledSetting(componentName) != 1) {
                        packageManager.setComponentEnabledSetting(componentName, 1, 1);
                    }
                    FirebaseInstanceId instance = FirebaseInstanceId.getInstance();
                    // Requests the push token; onSuccess below forwards it once it arrives.
                    instance.ˊ(Base64Util.encode(instance.ˏ), "*").addOnSuccessListener(this);
                    // A feature counts as available when either of its two resource ids reads as a
                    // true boolean. Banking is only considered when browsing is available, and
                    // both are applied with persist false and fromStartup true.
                    boolean available = context.getResources().getBoolean(ProtectionFeature.BROWSING_PROTECTION.titleResId) || context.getResources().getBoolean(ProtectionFeature.BROWSING_PROTECTION.descriptionResId);
                    if (available) {
                        manager.applyFeature(ProtectionFeature.BROWSING_PROTECTION.ordinal(), ProtectionFeature.BROWSING_PROTECTION.isEnabled(context), false, true);
                        available = context.getResources().getBoolean(ProtectionFeature.BANKING_PROTECTION.titleResId) || context.getResources().getBoolean(ProtectionFeature.BANKING_PROTECTION.descriptionResId);
                        if (available) {
                            manager.applyFeature(ProtectionFeature.BANKING_PROTECTION.ordinal(), ProtectionFeature.BANKING_PROTECTION.isEnabled(context), false, true);
                        }
                    }
                    SecurityFeatureManager.getInstance().enableProtection();
                    boolean finderAvailable = context.getResources().getBoolean(ProtectionFeature.FINDER.titleResId) || context.getResources().getBoolean(ProtectionFeature.FINDER.descriptionResId);
                    if (finderAvailable) {
                        // Finder and parental control persist only with an active subscription,
                        // and the remote check service is started only then.
                        manager.applyFeature(ProtectionFeature.FINDER.ordinal(), ProtectionFeature.FINDER.isEnabled(context), active, true);
                        if (active) {
                            Intent intent = new Intent(context, RemoteATService.class);
                            intent.setAction("com.telteno.ms.remote.at.CHECK");
                            ServiceLauncher.launch(context, intent);
                        }
                    }
                    SubscriptionManager.getInstance().addListener(manager);
                    NetworkStateHelper.getInstance().suspend();
                    boolean parentalControlAvailable = context.getResources().getBoolean(ProtectionFeature.PARENTAL_CONTROL.titleResId) || context.getResources().getBoolean(ProtectionFeature.PARENTAL_CONTROL.descriptionResId);
                    if (parentalControlAvailable) {
                        manager.applyFeature(ProtectionFeature.PARENTAL_CONTROL.ordinal(), ProtectionFeature.PARENTAL_CONTROL.isEnabled(context), active, true);
                    }
                    // runSync is true only during a synchronous start, so default update
                    // scheduling happens only on that path.
                    if (manager.runSync) {
                        UpdateScheduler.getInstance().scheduleDefault();
                    }
                    boolean antiVirusAvailable = context.getResources().getBoolean(ProtectionFeature.ANTI_VIRUS.titleResId) || context.getResources().getBoolean(ProtectionFeature.ANTI_VIRUS.descriptionResId);
                    // When available, state stays -1 until onConnected sets 64; otherwise 64 is
                    // notified here straight away.
                    if (antiVirusAvailable) {
                        new ScanServiceConnection(manager, context).connect();
                    } else {
                        manager.notifyState(64);
                    }
                    ServiceLocator.getInstance().getEngine().onTrigger();
                    CosmosManager.getInstance();
                    UpsManager.getInstance();
                    DisManager.getInstance();
                    if (DisManager.isEnabled()) {
                        DisManager.requestPendingCheck();
                    }
                }

                @Override
                public final void onSuccess(Object result) {
                    // Tags the token as forced or normal registration according to the flag given
                    // to start().
                    String token = ((TokenResult) result).getToken();
                    TimeSpan.sendFcmToken(forceRegistration ? "register_forced" : "register", token);
                }
            }
            Runnable startupTask = new StartupTask(this, forceRegistration);
            if (runSync) {
                startupTask.run();
                runSync = false;
            } else {
                new Thread(startupTask).start();
            }
        }
    }

    @Override
    public final void onConnected(ScanServiceConnection connection) {
        this.antiVirus = connection;
        notifyState(64);
    }

    @Override
    public final void onDisconnected() {
        this.antiVirus = null;
        notifyState(1);
    }

    /**
     * arg1 carries the feature ordinal and arg2 the flag as 1 or 0; the change is applied with
     * persist true. During a synchronous start it runs on the calling thread, otherwise on the
     * main thread.
     */
    public final void postFeatureChange(int feature, boolean enabled) {
        Message message = Message.obtain();
        message.arg1 = feature;
        message.arg2 = enabled ? 1 : 0;
        message.what = 2;
        if (this.runSync) {
            handleMessage(message);
        } else {
            this.handler.sendMessage(message);
        }
    }

    @Override
    public final boolean handleMessage(Message message) {
        // Any other what returns false, leaving the message to the Handler's own handling.
        if (message.what == 2) {
            applyFeature(message.arg1, message.arg2 == 1, true, false);
        } else if (message.what != 3) {
            return false;
        } else {
            CcrManager ccrManager = new CcrManager();
            ActivationHelper.getInstance();
            // 1 when the constant endpoint template string is non-empty.
            int hasSafeEndpoint = !"https://%1$s.safe.prd.gw.vendor.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty() ? 1 : 0;
            Context appContext = MobileSecurityApplication.getAppContext();
            // Sign-in counts as done when the flag is set, or when parental control is off and
            // stored credentials exist; then the login requirement and the notification with id
            // -49 are cleared and settings changes stop being watched.
            if (hasSafeEndpoint != 0 && (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL) || (!ProtectionFeature.PARENTAL_CONTROL.isEnabled(appContext) && ccrManager.hasCredentials))) {
                ApplicationStartupDialogTypeProvider.setSafeLoginRequired(false);
                new AppNotifier(appContext).notificationManager.cancel(-49);
                ApplicationSettings.getInstance().removeListener(this);
            }
        }
        return true;
    }

    /**
     * feature is a ProtectionFeature ordinal, persist writes the choice to settings or the scan
     * service, and fromStartup suppresses the enable broadcasts. Anti-virus changes reach nothing
     * until the scan service is connected. Banking has no branch of its own, so only the password
     * check at the end runs for it.
     */
    private void applyFeature(int feature, boolean enabled, boolean persist, boolean fromStartup) {
        Context appContext = MobileSecurityApplication.getAppContext();
        ApplicationSettings instance = ApplicationSettings.getInstance();
        if (feature == ProtectionFeature.ANTI_VIRUS.ordinal()) {
            if (this.antiVirus != null) {
                this.antiVirus.applySettings(enabled, persist);
            }
        } else if (feature == ProtectionFeature.BROWSING_PROTECTION.ordinal()) {
            if (persist) {
                instance.putBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION, enabled);
            }
            if (enabled && !fromStartup) {
                appContext.sendBroadcast(new Intent("com.telteno.browser.feature.enabled"));
            }
            // Below API 23 the separate safe-browsing service is configured as well.
            if (Build.VERSION.SDK_INT < 23) {
                configureSafeBrowsing(appContext, enabled);
            }
            ProtectionService.ensureStarted(appContext);
        } else if (feature != ProtectionFeature.BANKING_PROTECTION.ordinal()) {
            if (feature == ProtectionFeature.FINDER.ordinal()) {
                SecurityFeatureManager.getInstance().setSdCardMonitoring(enabled);
            } else if (feature == ProtectionFeature.PARENTAL_CONTROL.ordinal()) {
                if (persist) {
                    ParentalControlSettings.getInstance().setParentalControlEnabled(enabled);
                    getScanStateStore().applyToggle(enabled);
                }
                ComponentName componentName = new ComponentName(appContext, ApplicationControlService.class);
                PackageManager packageManager = appContext.getPackageManager();
                // 1 enabled, 2 disabled; the component is only touched when its state differs.
                int componentState = enabled ? 1 : 2;
                if (packageManager.getComponentEnabledSetting(componentName) != componentState) {
                    packageManager.setComponentEnabledSetting(componentName, componentState, 1);
                }
                // Locked because callers run on the startup thread and the main thread; the
                // package receiver is registered at most once and unregistered when the feature is
                // disabled.
                synchronized (this) {
                    if (this.packageReceiver == null && enabled) {
                        this.packageReceiver = new PackageChangeReceiver();
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addDataScheme("package");
                        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
                        intentFilter.addAction("android.intent.action.PACKAGE_CHANGED");
                        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
                        intentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
                        appContext.registerReceiver(this.packageReceiver, intentFilter);
                    } else if (!enabled && this.packageReceiver != null) {
                        appContext.unregisterReceiver(this.packageReceiver);
                        this.packageReceiver = null;
                    }
                }
                if (enabled) {
                    ApplicationControlService.start(appContext, new Intent(appContext, ApplicationControlService.class));
                }
                ExploitationProtection.getInstance().setExploitationProtection(enabled);
                getScanStateStore().setTimeLimitsEnabled(enabled);
                updateSecureBrowserEnforcement(appContext);
                if (!fromStartup) {
                    appContext.sendBroadcast(new Intent("com.telteno.browser.feature.enabled"));
                }
                ProtectionService.ensureStarted(appContext);
            }
        }
        // Clears the shared master password when parental control is off and either remote
        // commands are disabled or the finder resources mark finder available.
        if (!ParentalControlSettings.getInstance().isParentalControlEnabled() && (!SecurityFeatureManager.getInstance().getRemoteCommands().isEnabled() || appContext.getResources().getBoolean(ProtectionFeature.FINDER.titleResId) || appContext.getResources().getBoolean(ProtectionFeature.FINDER.descriptionResId))) {
            if (instance.isSet(ApplicationSettings.Key.SHARED_MASTER_PASSWORD)) {
                FSMSPasswordUtility.savePassword(null, null);
            }
        }
    }

    private static void updateSecureBrowserEnforcement(Context context) {
        // Reads parental control through ProtectionFeature instead of taking the caller's flag.
        boolean isEnabled = ProtectionFeature.PARENTAL_CONTROL.isEnabled(context);
        Intent intent = new Intent(context, InterceptionService.class);
        intent.putExtra("com.telteno.activitymonitor.extra.EnableSecureBrowserEnforcement", isEnabled);
        context.startService(intent);
    }

    private static void configureSafeBrowsing(Context context, boolean enabled) {
        Intent intent = new Intent(context, SafeBrowsingService.class);
        intent.setAction("com.telteno.ms.browserhistory.action.CONFIGURE");
        intent.putExtra("settings.is.enabled", enabled);
        context.startService(intent);
    }

    /**
     * Sets 64 without notifying anyone; listeners added afterwards still receive 64 from
     * addListener.
     */
    public final synchronized void markAvailable() {
        this.state = 64;
    }

    @Override
    public final void onServiceStateChanged(ServiceState serviceState, TimeRecord timeRecord) {
        Context appContext = MobileSecurityApplication.getAppContext();
        // Undefined, Expired and Free all count as inactive here, so each of the five features is
        // reapplied with its current enabled value and persist false. The launch-on-expiration
        // counter is then reset to 0, stored as JSON.
        boolean subscriptionActive = (serviceState == ServiceState.Undefined || serviceState == ServiceState.Expired || serviceState == ServiceState.Free) ? false : true;
        applyFeature(ProtectionFeature.ANTI_VIRUS.ordinal(), ProtectionFeature.ANTI_VIRUS.isEnabled(appContext), subscriptionActive, false);
        applyFeature(ProtectionFeature.FINDER.ordinal(), ProtectionFeature.FINDER.isEnabled(appContext), subscriptionActive, false);
        applyFeature(ProtectionFeature.PARENTAL_CONTROL.ordinal(), ProtectionFeature.PARENTAL_CONTROL.isEnabled(appContext), subscriptionActive, false);
        applyFeature(ProtectionFeature.BROWSING_PROTECTION.ordinal(), ProtectionFeature.BROWSING_PROTECTION.isEnabled(appContext), subscriptionActive, false);
        applyFeature(ProtectionFeature.BANKING_PROTECTION.ordinal(), ProtectionFeature.BANKING_PROTECTION.isEnabled(appContext), subscriptionActive, false);
        PrefStore instance = ApplicationSettings.getInstance();
        instance.putValue(ApplicationSettings.Key.UI_LAUNCHED_ON_EXPIRATION_COUNT, instance.serializer.toJson(Integer.valueOf(0), Integer.TYPE));
    }

    public final synchronized ScanStateHandler getScanStateHandler() {
        if (this.scanStateHandler == null) {
            this.scanStateHandler = new ScanStateHandler();
        }
        return this.scanStateHandler;
    }

    public static void logRegistration(boolean forced, String token) {
        // Uses the same tagging as the startup task's onSuccess.
        TimeSpan.sendFcmToken(forced ? "register_forced" : "register", token);
    }

    public static void resetSafeBrowsing() {
        // Acts only below API 23 and only when browsing protection is enabled.
        if (Build.VERSION.SDK_INT < 23) {
            Context appContext = MobileSecurityApplication.getAppContext();
            if (ProtectionFeature.BROWSING_PROTECTION.isEnabled(appContext)) {
                Intent intent = new Intent(appContext, SafeBrowsingService.class);
                intent.setAction("com.telteno.ms.browserhistory.action.RESET");
                appContext.startService(intent);
            }
        }
    }

    public static LocalStatsManager getLocalStats() {
        TrackingHelper trackingHelper = (TrackingHelper) TrackingHelper.getInstance();
        return trackingHelper.localTracker;
    }

    /**
     * At most one receiver per ServiceReason; a second registration for the same reason returns
     * false without registering. Priority is the reason's ordinal, so in an ordered broadcast
     * reasons declared later receive first.
     */
    public final boolean registerReceiver(Context context, AbortableReceiver abortableReceiver, ServiceReason serviceReason) {
        if (this.receivers == null) {
            this.receivers = new HashMap();
        }
        if (this.receivers.get(serviceReason) != null) {
            return false;
        }
        IntentFilter intentFilter = new IntentFilter("98dfjkhf a97");
        intentFilter.setPriority(serviceReason.ordinal());
        context.registerReceiver(abortableReceiver, intentFilter);
        this.receivers.put(serviceReason, abortableReceiver);
        return true;
    }

    public final void unregisterReceiver(Context context, ServiceReason serviceReason) {
        // Reasons with no receiver are ignored; the map is dropped after its last entry is removed
        // and recreated by registerReceiver.
        if (this.receivers != null) {
            AbortableReceiver abortableReceiver = this.receivers.remove(serviceReason);
            if (abortableReceiver == null) {
                return;
            }
            context.unregisterReceiver(abortableReceiver);
            if (this.receivers.isEmpty()) {
                this.receivers = null;
            }
        }
    }

    @Override
    public final void onReset() {
        // Runs the full reset with the application context.
        reset(MobileSecurityApplication.getAppContext());
    }
}
