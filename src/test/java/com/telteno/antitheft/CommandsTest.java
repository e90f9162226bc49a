package com.telteno.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.core.DeviceAdminManager;
import app.core.FcmRegistrationService;
import app.core.PushService2;
import app.core.SecurityFeatureManager;

/** Issue 8, job 1: the remote LOCA and OPEN commands by push (LOCK, WIPE, ALRM: RemoteCommandTest). */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RemoteCommandTest signer = new RemoteCommandTest();

    @Before
    public void serverGaveTheSecret() {
        signer.serverGaveTheSecret();
    }

    private void push(String command) throws Exception {
        Intent push = new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("msg", signer.sign(command));
        Robolectric.buildService(PushService2.class, push).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void locateAnswersWhetherTheDeviceCanBeFoundOpenIsIgnoredSinceAndroid7() throws Exception {
        // Protection off: a push goes to the admin command rule (the finder's push receiver).
        SecurityFeatureManager.getInstance().disableProtection();
        Robolectric.buildService(FcmRegistrationService.class).create().get()
                .onHandleIntent(new Intent("register_forced").putExtra("key_fcm_token", "token-1"));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        push("LOCA#1#");
        assertEquals("locate: true", ShadowLog.getLogsForTag("AntiTheft").get(0).msg);

        DevicePolicyManager policy = DeviceAdminManager.getInstance().policyManager;
        shadowOf(policy).setActiveAdmin(DeviceAdminManager.getInstance().adminComponent);
        // OPEN (clear the screen-lock password) is refused since Android 7, even with the admin.
        push("OPEN#1#");
        assertNull(shadowOf(policy).getLastSetPassword());
        assertEquals(1, ShadowLog.getLogsForTag("AntiTheft").size());
    }
}
