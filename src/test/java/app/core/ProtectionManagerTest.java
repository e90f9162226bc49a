/*
 * Starts the protection service and checks its foreground notification. It then loads update
 * answers for three subscription states and checks the access level and browsing protection for
 * each. A reset follows, and the test checks what it clears and what it keeps. subscription and
 * registerEngine are static so that EngineStartTest can reuse them.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.ui.FirstRunTest;
import com.telteno.ms.settings.ServiceState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The status notification, reset and feature gating (the engine's start: EngineStartTest). */
@RunWith(RobolectricTestRunner.class)
public class ProtectionManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The test's own call: the update server's answer for this device. */
    static void subscription(ServiceState state) {
        // Runs before every load, so the app's first-run start has finished before the answer is
        // stored.
        FirstRunTest.awaitStart();
        java.util.Hashtable<String, String> answer = new java.util.Hashtable<>();
        answer.put("state", state.name());
        answer.put("version", "1");
        // 30 days ahead in milliseconds, 2,592,000,000, which needs long arithmetic.
        answer.put("date", String.valueOf(System.currentTimeMillis() + 30L * 86400000L));
        FsmsUpdateInformation.getInstance(RuntimeEnvironment.getApplication()).load(answer);
    }

    /**
     * Robolectric hands a bind the app's own scan engine binder only when told it.
     */
    @Before
    public void newProcess() {
        registerEngine();
    }

    /**
     * Builds a new service instance on each call and registers its binder for binds to that
     * component.
     */
    static void registerEngine() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, UltralightService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(UltralightService.class, bind).create().get().onBind(bind));
    }

    /**
     * One test method: a subscription starts the engine on a thread of its own, which would bind
     * in a following test's process before that test could register the engine's binder.
     */
    @Test
    public void statusNotificationAccessBySubscriptionAndReset() {
        ProtectionService service = Robolectric.buildService(ProtectionService.class).create().startCommand(0, 1).get();
        // Runs main-looper work posted within 3 seconds of virtual time, giving the service time
        // to post its foreground notification.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(-23, Shadows.shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(Shadows.shadowOf(service).getLastForegroundNotification());

        subscription(ServiceState.Undefined);
        assertEquals(ProtectionFeature.AccessLevel.NONE, ProtectionFeature.AccessLevel.forCurrentSubscription());
        // Under Undefined, browsing protection is available but off; of the three states only
        // Subscribed, with FULL access, turns it on.
        assertTrue(ProtectionFeature.BROWSING_PROTECTION.isAvailable(app));
        assertFalse(ProtectionFeature.BROWSING_PROTECTION.isEnabled(app));

        subscription(ServiceState.Free);
        assertEquals(ProtectionFeature.AccessLevel.FREE, ProtectionFeature.AccessLevel.forCurrentSubscription());
        assertFalse(ProtectionFeature.BROWSING_PROTECTION.isEnabled(app));

        subscription(ServiceState.Subscribed);
        assertEquals(ProtectionFeature.AccessLevel.FULL, ProtectionFeature.AccessLevel.forCurrentSubscription());
        assertTrue(ProtectionFeature.BROWSING_PROTECTION.isEnabled(app));
        // Even FULL access leaves YOUNITED unavailable.
        assertFalse(ProtectionFeature.YOUNITED.isAvailable(app));

        // Reset clears the settings (the accessibility choice stays) and the subscription.
        ApplicationSettings.getInstance().putString(ApplicationSettings.Key.EMAIL_ADDRESS, "a@b.example");
        ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.USER_ENABLED_ACCESSIBILITY_ONCE, true);
        ProtectionManager.getInstance().reset(app);
        assertEquals(null, ApplicationSettings.getInstance().getString(ApplicationSettings.Key.EMAIL_ADDRESS));
        assertTrue(ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.USER_ENABLED_ACCESSIBILITY_ONCE));
        assertEquals(ServiceState.Undefined, FsmsUpdateInformation.getInstance(app).getServiceState());
        // -2 is the same state InstalledAppScanTest sets before its manual start.
        assertEquals(-2, ProtectionManager.getInstance().state);
    }
}
