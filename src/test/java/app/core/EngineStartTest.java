/*
 * Drives the engine from a valid subscription to state 64, then checks what the start left behind.
 * The boot receiver must be enabled, the protection and remote check services must have been
 * started, and a second start must start nothing. Feature switches posted to ProtectionManager
 * then run on the main looper. Their effects are read back from settings, the feature state, the
 * last broadcast and a component's enabled state. The before step must run first so that the
 * engine's bind reaches a real binder.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.telteno.core.OnBootReceiver;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.parentalcontrol.ParentalControlSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's start and feature switches. Alone in its class: the app
 * keeps the engine in statics, and a later app start in the same JVM binds it before a test can
 * hand Robolectric the engine's binder.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Robolectric hands a bind the app's own scan engine binder only when told it. */
    @Before
    public void newProcess() {
        ProtectionManagerTest.registerEngine();
    }

    /** A defined subscription starts the engine (on its own thread); waits for state 64. */
    private void startEngine() throws InterruptedException {
        // The Valid answer is stored before the start message is sent.
        ProtectionManagerTest.subscription(ServiceState.Valid);
        // As UpdateManager does after the update server answered.
        SubscriptionManager.getInstance().handler.sendEmptyMessage(101);
        // Polls up to 200 times, idling the main looper and sleeping 25 ms each round, while the
        // engine's own thread works; the assert then shows the last state if 64 never came.
        for (int i = 0; i < 200 && ProtectionManager.getInstance().state != 64; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertEquals(64, ProtectionManager.getInstance().state);
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Drains Robolectric's queue of started-service intents, so a later call sees only
        // services started since the previous one; the empty check after the second start depends
        // on this.
        for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            // Intents without a component are skipped, since each name is built from the
            // component's class.
            if (i.getComponent() == null) {
                continue;
            }
            // Entries read as the class name, or class name, a space and the action, matching the
            // strings checked below.
            names.add(i.getComponent().getClassName() + (i.getAction() != null ? " " + i.getAction() : ""));
        }
        return names;
    }

    @Test
    public void engineStartsThenSwitchesFeatures() throws Exception {
        startEngine();
        ProtectionManager manager = ProtectionManager.getInstance();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, OnBootReceiver.class)));
        List<String> services = startedServices();
        assertTrue(services.toString(), services.contains(ProtectionService.class.getName()));
        assertTrue(services.toString(), services.contains("com.telteno.ms.antitheft.RemoteATService com.telteno.ms.remote.at.CHECK"));
        // A second start while running does nothing.
        manager.start(true, false);
        assertTrue(startedServices().isEmpty());

        // Features are addressed by ordinal and the change is posted, so the main looper must be
        // idled before any effect can be read.
        manager.postFeatureChange(ProtectionFeature.BROWSING_PROTECTION.ordinal(), false);
        ShadowLooper.idleMainLooper();
        assertFalse(ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION));
        assertFalse(ProtectionFeature.BROWSING_PROTECTION.isEnabled(app));
        manager.postFeatureChange(ProtectionFeature.BROWSING_PROTECTION.ordinal(), true);
        ShadowLooper.idleMainLooper();
        assertTrue(ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION));
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked: the one sent when browsing protection was switched
        // back on.
        assertEquals("com.telteno.browser.feature.enabled", sent.get(sent.size() - 1).getAction());

        manager.postFeatureChange(ProtectionFeature.PARENTAL_CONTROL.ordinal(), true);
        ShadowLooper.idleMainLooper();
        assertTrue(ParentalControlSettings.getInstance().isParentalControlEnabled());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(app, com.telteno.applicationcontrol.ApplicationControlService.class)));
        // Parental control is switched off again at the end; nothing about that is asserted.
        manager.postFeatureChange(ProtectionFeature.PARENTAL_CONTROL.ordinal(), false);
        ShadowLooper.idleMainLooper();
    }

}
