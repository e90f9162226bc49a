package com.telteno.applicationcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppControlManager2;
import app.core.AppControlSetting;
import app.core.AppControlTestSupport;
import app.core.ProtectionManager;

/**
 * A package installed while parental control is on marks the app list for a rebuild. One test in
 * this JVM: ProtectionManager keeps its package receiver on the application it was registered with.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageChangeTest {
    @Test
    public void installedAppMarksTheAppListForRefresh() {
        Application app = RuntimeEnvironment.getApplication();
        AppControlTestSupport.enableParentalControl();
        // The start, here on the test's thread, applies the feature as stored: on.
        ProtectionManager.getInstance().start(true, false);
        shadowOf(Looper.getMainLooper()).idle();
        AppControlManager2 rules = ProtectionManager.getInstance().getScanStateStore();
        assertFalse(rules.isSettingEnabled(AppControlSetting.FORCE_REFRESH_APPS));
        while (shadowOf(app).getNextStartedService() != null) {
        }

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new")));
        shadowOf(Looper.getMainLooper()).idle();
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(ApplicationControlService.class.getName(), work.getComponent().getClassName());
        assertEquals("com.example.new", work.getStringExtra(ApplicationControlService.EXTRA_PACKAGE_NAME));
        Robolectric.buildService(ApplicationControlService.class, work).create().get().onHandleIntent(work);

        assertTrue(rules.isSettingEnabled(AppControlSetting.FORCE_REFRESH_APPS));
    }
}
