/*
 * Checks that a password-changed event from the device admin opens the setting-changed notice
 * while the finder is on and the screen lock is gone. Setup runs in order: subscription,
 * activation code, the finder switched on, the main looper idled, the device made insecure. The
 * receiver is then called directly and the next started activity is checked.
 */
package com.telteno.antitheft;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.content.Intent;
import android.os.Looper;

import com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.SettingChangedNotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.ProtectionFeature;
import app.core.ProtectionManager;

/**
 * The device admin's password-changed event. A class of its own: the anti-theft
 * singleton starts its activities on the application of the JVM's first test.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminEventsTest {

    @Test
    public void removingTheScreenLockWhileTheFinderIsOnIsReported() {
        Application app = RuntimeEnvironment.getApplication();
        // RemoteCommandTest's @Before method, called by hand because it does not run for this
        // class.
        new RemoteCommandTest().serverGaveTheSecret();
        ApplicationSettings.getInstance().putString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, "account-1");
        ProtectionManager.getInstance().postFeatureChange(ProtectionFeature.FINDER.ordinal(), true);
        // The feature change is posted; idling applies it before the event arrives.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);

        // DeviceAdminReceiver dispatches this action to its password-changed callback.
        new OnDeviceAdminActionReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));
        Intent notice = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingChangedNotificationActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals(50001, notice.getIntExtra("extra_setting_notification_type", 0));
        assertEquals(2, notice.getIntExtra("extra_setting_notification_feature_type", 0));
    }
}
