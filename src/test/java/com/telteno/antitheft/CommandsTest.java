package com.telteno.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.core.DeviceAdminManager;
import app.core.SecurityFeatureManager;

/** The remote LOCA (with a fix) and OPEN commands by push (LOCK, WIPE, ALRM: RemoteCommandTest). */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RemoteCommandTest signer = new RemoteCommandTest();

    @Before
    public void serverGaveTheSecret() {
        signer.serverGaveTheSecret();
    }

    private void push(String command) throws Exception {
        signer.push(signer.sign(command));
    }

    @Test
    public void locateAnswersWithAFixOpenIsIgnoredSinceAndroid7() throws Exception {
        // Protection off: a push goes to the admin command rule (the finder's push receiver).
        SecurityFeatureManager.getInstance().disableProtection();
        signer.registerPushReceiver();
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        push("LOCA#1#");
        assertEquals("locate: true", ShadowLog.getLogsForTag("AntiTheft").get(0).msg);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(60.17);
        fix.setLongitude(24.94);
        fix.setAccuracy(8);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The fix goes back as the command's answers go.
        assertEquals("location: 60.17,24.94 (8.0 m)", ShadowLog.getLogsForTag("AntiTheft").get(1).msg);

        DevicePolicyManager policy = DeviceAdminManager.getInstance().policyManager;
        shadowOf(policy).setActiveAdmin(DeviceAdminManager.getInstance().adminComponent);
        // OPEN (clear the screen-lock password) is refused since Android 7, even with the admin.
        push("OPEN#1#");
        assertNull(shadowOf(policy).getLastSetPassword());
        assertEquals(2, ShadowLog.getLogsForTag("AntiTheft").size());
    }
}
