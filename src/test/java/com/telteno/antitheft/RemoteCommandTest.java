/*
 * Verifies signed remote commands and provides helpers that other test classes reuse. Setup loads
 * a valid subscription carrying the Base64 secret; sign appends the HMAC-SHA256 of a command under
 * that secret. Commands arrive either as fsreset.txt on a mounted card folder or as an FCM intent
 * to PushService2. Results are read as started-service intents from the shadow application's
 * queue; nextStarted consumes that queue, so the order of checks matters.
 */
package com.telteno.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.telteno.antitheft.receiver.OnSdCardMountedReceiver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.ui.FirstRunTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Hashtable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.core.DeviceAdminManager;
import app.core.FcmRegistrationService;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.PushService2;
import app.core.SecurityFeatureManager;
import app.core.UltralightService;

/**
 * A remote command signed with the secret the update server gave the app is
 * verified and carried out (ALRM sounds the alarm); a wrongly signed one is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteCommandTest {
    private static final String REPETITIONS = "com.telteno.antitheft.SoundAlarmService.NUMBER_OF_ALARM_REPETITION";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same bytes go Base64-encoded into the subscription's secret field and into sign's key,
     * so signatures match what the app checks.
     */
    private final byte[] secret = "a device secret from the server".getBytes(StandardCharsets.UTF_8);

    /**
     * A fresh folder per test, used as the mounted card's root.
     */
    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    /**
     * Also invoked directly by other test classes, where JUnit does not run it.
     */
    @Before
    public void serverGaveTheSecret() {
        // A valid subscription starts protection, which binds the app's own scan engine service.
        Intent bind = new Intent(app, UltralightService.class);
        // Without this, binding to the scan engine service finds no binder; it returns the one a
        // created service gives.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(UltralightService.class, bind).create().get().onBind(bind));
        // Waits for the application's start before the subscription is loaded.
        FirstRunTest.awaitStart();
        Hashtable<String, String> information = new Hashtable<>();
        information.put("state", "Valid");
        information.put("version", "1");
        information.put("date", "4102444800000");
        information.put("fcm", "1");
        information.put("secret", Base64.getEncoder().encodeToString(secret));
        // load returns true only if the information was accepted; the test fails at setup
        // otherwise.
        assertTrue(FsmsUpdateInformation.getInstance(app).load(information));
    }

    /**
     * Returns the command followed by its signature: the 32-byte HMAC encodes to 44 Base64
     * characters (11 groups of 3 bytes, the last padded with one '='), so "ALRM#3#" becomes 51
     * characters.
     */
    String sign(String command) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return command + Base64.getEncoder().encodeToString(mac.doFinal(command.getBytes(StandardCharsets.UTF_8)));
    }

    private void insertCard(String content) throws Exception {
        Files.write(new File(card.getRoot(), "fsreset.txt").toPath(), content.getBytes(StandardCharsets.UTF_8));
        // Robolectric does not deliver to a receiver the manifest declares disabled, even once
        // enabled, so the system's delivery is done here once the system would resolve it.
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card.getRoot()));
        // Delivery happens only if the manifest resolves the receiver and it is explicitly
        // enabled; the default state does not count, so without the finder nothing is delivered.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(mounted, 0)) {
            if (receiver.activityInfo.name.equals(OnSdCardMountedReceiver.class.getName())
                    && app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, OnSdCardMountedReceiver.class))
                    == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                new OnSdCardMountedReceiver().onReceive(app, mounted);
            }
        }
    }

    /** FCM registration registers the finder's push receiver. */
    void registerPushReceiver() {
        // onHandleIntent runs synchronously on the test thread; the idle runs what it posts to the
        // main looper.
        Robolectric.buildService(FcmRegistrationService.class).create().get()
                .onHandleIntent(new Intent("register_forced").putExtra("key_fcm_token", "token-1"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void push(String message) {
        Intent push = new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("msg", message);
        // Each push builds a new service and start id 1; idling lets rules posted to the main
        // looper run.
        Robolectric.buildService(PushService2.class, push).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the anti-theft service as the push that no rule took started it. */
    void runAntiTheftService() {
        Intent command = nextStarted(RemoteATService.class);
        // Other RemoteATService intents queued before it are skipped and dropped.
        while (!RemoteATService.ACTION_COMMAND.equals(command.getAction())) {
            command = nextStarted(RemoteATService.class);
        }
        // Called directly, so the command runs synchronously.
        Robolectric.buildService(RemoteATService.class, command).create().get().onHandleIntent(command);
    }

    Intent nextAlarm() {
        return nextStarted(SoundAlarmService.class);
    }

    /**
     * Every intent taken that is not for the given service, or has no component, is discarded;
     * null means the queue is empty.
     */
    private Intent nextStarted(Class<?> service) {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && service.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void signedCommandsOnAMountedCardSoundLockAndWipeWronglySignedIsRefused() throws Exception {
        // An activated device with a valid subscription has the finder on: the card receiver is enabled.
        ApplicationSettings.getInstance().putString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, "account-1");
        ProtectionManager.getInstance().postFeatureChange(ProtectionFeature.FINDER.ordinal(), true);
        shadowOf(Looper.getMainLooper()).idle();

        // A correct signature over "ALRM#3#" gives 3 repetitions.
        insertCard(sign("ALRM#3#"));
        Intent alarm = nextAlarm();
        assertEquals(3, alarm.getIntExtra(REPETITIONS, 0));
        assertFalse("the command file is used once", new File(card.getRoot(), "fsreset.txt").exists());

        String forged = sign("ALRM#3#");
        // The signature of "ALRM#3#" is kept but the text becomes "ALRM#9#", so it no longer
        // matches and no alarm starts; the file is deleted even so.
        insertCard(forged.replace("ALRM#3#", "ALRM#9#"));
        assertNull(nextAlarm());
        assertFalse(new File(card.getRoot(), "fsreset.txt").exists());

        // LOCK and WIPE need the device admin and a screen lock.
        DevicePolicyManager policy = DeviceAdminManager.getInstance().policyManager;
        shadowOf(policy).setActiveAdmin(DeviceAdminManager.getInstance().adminComponent);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);

        insertCard(sign("LOCK#1#"));
        // LOCK locks the keyguard at once, with no service to run.
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());

        insertCard(sign("WIPE#1#"));
        Intent wipe = nextStarted(RemoteATService.class);
        while (!"com.telteno.ms.remote.at.WIPE".equals(wipe.getAction())) {
            wipe = nextStarted(RemoteATService.class);
        }
        // Starting it, rather than calling onHandleIntent, runs the service's own worker thread.
        Robolectric.buildService(RemoteATService.class, wipe).create().startCommand(0, 1);
        // The service's worker thread wipes once the scan engine is bound (or five seconds passed).
        for (int i = 0; i < 200 && shadowOf(policy).getWipeCalledTimes() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Exactly one wipe, not one per retry.
        assertEquals(1, shadowOf(policy).getWipeCalledTimes());
    }

    @Test
    public void signedCommandByPushReachesTheRuleCheckerWhileProtectionIsOff() throws Exception {
        // Protection off: remote commands are taken by the admin command rule, and the alarm's
        // service is switched off until it is asked to sound.
        SecurityFeatureManager.getInstance().disableProtection();
        registerPushReceiver();

        // Text before the signed command does not stop it being found and verified.
        push("Find my phone: " + sign("ALRM#-1#"));
        assertEquals(-1, nextAlarm().getIntExtra(REPETITIONS, 0));
        // Asking to sound switches the alarm's service back on.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, SoundAlarmService.class)));

        // A made-up signature is refused, so no alarm intent is queued.
        push("ALRM#-1#AAAA");
        assertNull(nextAlarm());
    }
}
