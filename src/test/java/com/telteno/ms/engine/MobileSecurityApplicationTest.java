/*
 * Exercises MobileSecurityApplication's start under Robolectric, whose application object here is
 * a MobileSecurityApplication. Because initialize runs on its own thread, awaitStatus polls until
 * the locale receiver is registered, then reads the status through an init observer. Status 1 is
 * checked after a normal start, -101 after a conflicting package is installed, and -4 under
 * background restriction. attachAgain calls attachBaseContext on a new application object over the
 * same base context, to test the data wipe decided by the marker and the stored app version.
 */
package com.telteno.ms.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import app.core.AppNotifier;
import app.core.DeviceCipherProvider;

/** The application's start (attachBaseContext and initialize). */
@RunWith(RobolectricTestRunner.class)
public class MobileSecurityApplicationTest {

    /**
     * initialize() runs on its own thread on a first start; registering the locale receiver (with
     * this test's application) is its last step.
     */
    private static List<Integer> awaitStatus(MobileSecurityApplication app) throws InterruptedException {
        // Polls for at most 400 × 50 ms = 20 s. If the receiver never appears, it still goes on,
        // and the assertion on the returned statuses decides the test.
        for (int i = 0; i < 400 && !Shadows.shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_LOCALE_CHANGED)); i++) {
            Thread.sleep(50);
        }
        List<Integer> statuses = new ArrayList<>();
        // The callers assert right after this returns, so they rely on addInitObserver reporting
        // the current status to a new observer synchronously.
        app.addInitObserver((status, data) -> statuses.add(status));
        return statuses;
    }

    @Test
    public void startInitialisesWithStatusOneAndRecreatesChannelsOnLocaleChange() throws Exception {
        MobileSecurityApplication app = (MobileSecurityApplication) RuntimeEnvironment.getApplication();
        assertEquals(List.of(1), awaitStatus(app));
        assertNotNull(MobileSecurityApplication.localeReceiver);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The channel is deleted first so that the locale broadcast has to create it again; its
        // name in the test locale is "Subscription".
        nm.deleteNotificationChannel("com.telteno.z2.nc.100.subscription");
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals("Subscription", nm.getNotificationChannel("com.telteno.z2.nc.100.subscription").getName().toString());
    }

    @Test
    public void conflictingAppGivesStatusMinus101() throws Exception {
        MobileSecurityApplication app = (MobileSecurityApplication) RuntimeEnvironment.getApplication();
        awaitStatus(app);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.telteno.browser";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
        // Installing this package and then calling checkForConflicts changes the status that a new
        // observer gets to -101.
        app.checkForConflicts();
        List<Integer> statuses = new ArrayList<>();
        app.addInitObserver((status, data) -> statuses.add(status));
        assertEquals(List.of(-101), statuses);
    }

    @Test
    public void backgroundRestrictionGivesMinus4AndNotificationMinus52() throws Exception {
        MobileSecurityApplication app = (MobileSecurityApplication) RuntimeEnvironment.getApplication();
        awaitStatus(app);
        // The notice is for a subscriber with antivirus on.
        Hashtable<String, String> answer = new Hashtable<>();
        answer.put("state", "Valid");
        // The expiry date is 30 days ahead, 30 × 86 400 000 ms after now, so the subscription
        // counts as valid.
        answer.put("date", String.valueOf(System.currentTimeMillis() + 30L * 86400000L));
        FsmsUpdateInformation.getInstance(app).load(answer);
        ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION, true);
        ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED, true);
        Shadows.shadowOf(app.getSystemService(ActivityManager.class)).setBackgroundRestricted(true);
        // run() is called on the test thread, so the start steps repeat at once and now see the
        // background restriction. They report -4 and post the notification with id -52.
        app.run();
        List<Integer> statuses = new ArrayList<>();
        app.addInitObserver((status, data) -> statuses.add(status));
        assertEquals(List.of(-4), statuses);
        // The process exits two seconds later; the test lets no time pass.
        assertNotNull(Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getNotification(-52));
        // Undoes the load above.
        FsmsUpdateInformation.getInstance(app).reset();
    }

    /** attachBaseContext of a second application object over the same data. */
    private static void attachAgain(Context base) throws Exception {
        // attachBaseContext is protected in ContextWrapper, so reflection with setAccessible is
        // needed to call it from the test.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        // A new application object is used rather than the running one, so the start's wipe
        // decision runs again over the same files and settings.
        attach.invoke(new MobileSecurityApplication(), base);
    }

    @Test
    public void unknownMarkerWipesDatabasesAndSettings() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An empty user.db is created so that its deletion can be observed.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("user.db"), null).close();
        ApplicationSettings.getInstance().putString(ApplicationSettings.Key.EMAIL_ADDRESS, "a@b.example");
        // A marker that does not load as "1" makes the next attach wipe the databases and
        // settings.
        app.getSharedPreferences("04112016_001", Context.MODE_PRIVATE).edit().putString("VersionId", "garbage").commit();

        attachAgain(((ContextWrapper) app).getBaseContext());

        assertFalse(app.getDatabasePath("user.db").exists());
        assertEquals(null, ApplicationSettings.getInstance().getString(ApplicationSettings.Key.EMAIL_ADDRESS));
        // After the wipe, a fresh marker that loads as "1" is stored.
        assertEquals("1", new ApplicationDataState(app, DeviceCipherProvider.getInstance(app)).loadVersion());
    }

    @Test
    public void downgradeWipesButSameVersionKeepsData() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The start's upgrade steps store the version: let them end first.
        awaitStatus((MobileSecurityApplication) app);
        ApplicationSettings settings = ApplicationSettings.getInstance();
        settings.putString(ApplicationSettings.Key.EMAIL_ADDRESS, "a@b.example");
        attachAgain(((ContextWrapper) app).getBaseContext());
        // With the stored version equal to the running one, attaching again keeps the settings.
        assertEquals("a@b.example", settings.getString(ApplicationSettings.Key.EMAIL_ADDRESS));

        // A stored APP_VERSION of Integer.MAX_VALUE is above the running app's version, so the
        // next attach treats the start as a downgrade and wipes the settings.
        settings.putInt(ApplicationSettings.Key.APP_VERSION, Integer.MAX_VALUE);
        attachAgain(((ContextWrapper) app).getBaseContext());
        assertEquals(null, settings.getString(ApplicationSettings.Key.EMAIL_ADDRESS));
    }
}
