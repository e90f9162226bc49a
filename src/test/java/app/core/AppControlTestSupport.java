package app.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.ui.FirstRunTest;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.Hashtable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** Test-side device state: installed launcher apps, the foreground activity, the started service. */
public final class AppControlTestSupport {
    private AppControlTestSupport() {
    }

    /**
     * The state parental control needs on a device: a valid subscription (as the licence server
     * would have reported it), the parent's switch and password, and the device administrator.
     */
    public static void enableParentalControl() {
        Application app = RuntimeEnvironment.getApplication();
        // The valid subscription starts protection, which binds the app's own scan engine service;
        // Robolectric hands a bind the binder that service returns only when told it.
        Intent bind = new Intent(app, UltralightService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(UltralightService.class, bind).create().get().onBind(bind));
        // The app's start holds ProtectionManager's lock while it turns the features on, which
        // takes the app-control rules' lock; a test's rule change takes them the other way round.
        FirstRunTest.awaitStart();
        Hashtable<String, String> subscription = new Hashtable<>();
        subscription.put("state", "Valid");
        subscription.put("date", "4102444800000");
        subscription.put("version", "1");
        FsmsUpdateInformation.getInstance(app).load(subscription);
        ParentalControlSettings.getInstance().setParentalControlEnabled(true);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(DeviceAdminManager.getInstance().adminComponent);
        // DeviceAdminManager keeps the policy manager of the first test's application in this JVM.
        shadowOf(DeviceAdminManager.getInstance().policyManager).setActiveAdmin(DeviceAdminManager.getInstance().adminComponent);
        FSMSPasswordUtility.savePassword("2468", null);
    }

    public static void installLauncherApp(String packageName, String label) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = label;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What the platform records when an activity comes to the front. */
    public static void bringToFront(String packageName) {
        Context context = RuntimeEnvironment.getApplication();
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(packageName)
                .setClass(packageName + ".Main")
                .setTimeStamp(System.currentTimeMillis())
                .setEventType(UsageEvents.Event.ACTIVITY_RESUMED)
                .build());
        // The next poll reads the events up to its own time, this one included.
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the service the app last asked Android to start. */
    public static ServiceController<InterceptionService> startRequestedInterceptionService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (intent != null && !InterceptionService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        if (intent == null) {
            throw new AssertionError("InterceptionService was not started");
        }
        return Robolectric.buildService(InterceptionService.class, intent).create().startCommand(0, 1);
    }
}
