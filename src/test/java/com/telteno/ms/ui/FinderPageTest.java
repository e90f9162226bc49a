/*
 * One long Robolectric test follows the Finder page from a deep link to anti-theft off again. It
 * loads unactivated trial information and opens MainActivity through LauncherActivity. It then
 * switches anti-theft on via the set-up screen and checks the unprotected-device warning after
 * device admin is lost. Last, it turns anti-theft off behind the security code. Whether anti-theft
 * is on is read from the enabled state of the OnSdCardMountedReceiver component.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.telteno.antitheft.receiver.OnSdCardMountedReceiver;
import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.ui.pagenavigation.IPageNavigator;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.core.DeviceAdminManager;

/** The Finder page, opened by its link, turns anti-theft on and off. */
@RunWith(RobolectricTestRunner.class)
public class FinderPageTest {

    @After
    public void uninstall() {
        new FirstRunTest().uninstall();
    }

    /**
     * Idles the looper so a pending dialog shows, then returns the latest one, which must be
     * showing.
     */
    private static Dialog shown() {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Only an explicitly enabled component counts as on; the default state counts as off.
     */
    private static boolean antiTheftOn(Context context) {
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, OnSdCardMountedReceiver.class))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    @Test
    public void linkOpensThePageWhoseSwitchSetsUpAndTurnsAntiTheftOnAndOffBehindTheCode() {
        // Waits for the app's start before storing subscription information.
        Context app = FirstRunTest.awaitStart();
        MainActivityTest.returningUser();
        Hashtable<String, String> answer = new Hashtable<>();
        answer.put("state", "Trial");
        answer.put("version", "1");
        // Expires 30 days ahead. 30 × 86,400,000 = 2,592,000,000 ms, which exceeds the int range,
        // hence the long 30L.
        answer.put("date", String.valueOf(System.currentTimeMillis() + 30L * 86400000L));
        answer.put("subcode", "CODE-1");
        FsmsUpdateInformation.getInstance(app).load(answer);
        // Location is off, so switching anti-theft on is expected to end with a dialog asking for
        // it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);

        // The deep link goes to LauncherActivity. The intent it starts is built into MainActivity,
        // whose controller is kept for the later pause and resume.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.telteno.ms://pagetype:2"))).setup().get();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        MainActivity main = controller.get();
        assertEquals(IPageNavigator.PageType.FINDER, main.pageNavigator.currentPage);
        TextView status = (TextView) main.findViewById(R.id.status_text);
        assertEquals(main.getString(R.string.finder_off), status.getText().toString());

        // Not activated: the compliance dialog offers the upgrade instead.
        main.findViewById(R.id.feature_switch).performClick();
        // Without a stored activation code, the switch shows the compliance dialog and anti-theft
        // stays off.
        Dialog compliance = shown();
        assertTrue(((TextView) compliance.findViewById(R.id.recommendation_text)).getText().toString().startsWith("Secure your device"));
        tap(compliance, R.id.dismiss_button);
        assertFalse(antiTheftOn(app));

        // Activated, without screen lock or device admin: set-up first, then on; location asked for.
        ApplicationSettings.getInstance().putString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, "CODE-1");
        // With the activation code matching the subcode "CODE-1", the switch offers set-up
        // instead.
        main.findViewById(R.id.feature_switch).performClick();
        tap(shown(), R.id.enable_settings_button);
        Intent setUp = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AntiTheftSettingUpActivity.class.getName(), setUp.getComponent().getClassName());
        // A secure lock screen and an active device admin let the set-up screen finish with
        // RESULT_OK as soon as it is created.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        DevicePolicyManager policy = DeviceAdminManager.getInstance().policyManager;
        shadowOf(policy).setActiveAdmin(DeviceAdminManager.getInstance().adminComponent);
        AntiTheftSettingUpActivity setUpScreen = Robolectric.buildActivity(AntiTheftSettingUpActivity.class, setUp).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(setUpScreen).getResultCode());
        // Robolectric does not pass the result back by itself, so it is handed to MainActivity
        // here. Anti-theft turns on, and the location dialog appears.
        shadowOf(main).receiveResult(setUp, Activity.RESULT_OK, null);
        Dialog location = shown();
        assertTrue(antiTheftOn(app));
        assertEquals(main.getString(R.string.finder_on), status.getText().toString());
        tap(location, R.id.enable_settings_button);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // Device admin turned off meanwhile: back on the page, it warns that the device is unprotected.
        policy.removeActiveAdmin(DeviceAdminManager.getInstance().adminComponent);
        // Pausing and resuming makes the page check again on return, and it now finds the admin
        // removed.
        controller.pause().resume();
        Dialog warning = shown();
        assertTrue(((TextView) warning.findViewById(R.id.device_reset_message_extended)).getText().toString().endsWith("can no longer protect this device:"));
        tap(warning, R.id.dismiss_button);

        // With parental control on, turning anti-theft off takes the security code.
        shadowOf(policy).setActiveAdmin(DeviceAdminManager.getInstance().adminComponent);
        // With parental control on and code 2468 stored, turning anti-theft off needs the code. It
        // stays on while the dialog is open.
        ParentalControlSettings.getInstance().setParentalControlEnabled(true);
        FSMSPasswordUtility.savePassword("2468", null);
        main.findViewById(R.id.feature_switch).performClick();
        AlertDialog code = (AlertDialog) shown();
        assertTrue(antiTheftOn(app));
        DialogsTest.field(code.getWindow().getDecorView()).setText("2468");
        code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(antiTheftOn(app));
        assertEquals(main.getString(R.string.finder_off), status.getText().toString());
    }
}
