package com.telteno.ms;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.engine.RuntimePermissionCategory;
import com.telteno.ms.ui.SplashScreenActivity;
import com.telteno.ms.ui.RuntimePermissionsActivity;
import com.telteno.ms.ui.UpdateHelperActivity;

import standin.UpdateServer;

import org.junit.Assert;
import app.core.ProtectionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The app's start: Robolectric creates the application from the manifest, then the launcher
 * activity is started as the home screen would start it; every activity started from there is
 * followed. Prints each screen's class and texts and writes target/start-N.png.
 * Run: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        intent.setClassName(app, "com.telteno.ms.ui.LauncherActivity");
        // The vendor's update server (stand-in) refuses a new install's activation, as a licence server
        // does for a device it holds no licence for; the start ends where the app then stops.
        UpdateServer server = new UpdateServer();
        ActivityController<? extends Activity> caller = null;
        ShadowActivity.IntentForResult started = null;
        Activity activity = null;
        for (int screen = 1; intent != null && screen <= 12; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            ActivityController<? extends Activity> own = controller;
            activity = controller.get();
            ShadowLooper.idleMainLooper();
            show(screen, activity);
            // The update screen waits for the update server's answer, fetched on the app's own thread.
            for (int i = 0; i < 300 && activity instanceof UpdateHelperActivity && !activity.isFinishing(); i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            // A new user accepts the EULA, allows the startup permissions and goes on, as a person would.
            if (activity instanceof RuntimePermissionsActivity) {
                Shadows.shadowOf(app).grantPermissions(RuntimePermissionCategory.STARTUP.getMissingPermissions(app));
            }
            View button = find(activity, "eula_button_accept");
            if (button == null) button = find(activity, "message_button");
            if (button != null && button.isShown() && button.isEnabled() && !activity.isFinishing()) {
                System.out.println("  tap: " + ((TextView) button).getText());
                button.performClick();
                ShadowLooper.idleMainLooper();
            }
            // A screen started for a result hands it back to its caller, which then resumes.
            if (activity.isFinishing() && started != null && started.requestCode >= 0 && caller != null) {
                System.out.println("  result to " + caller.get().getClass().getSimpleName() + ": " + Shadows.shadowOf(activity).getResultCode());
                Shadows.shadowOf(caller.get()).receiveResult(started.intent, Shadows.shadowOf(activity).getResultCode(),
                        Shadows.shadowOf(activity).getResultIntent());
                caller.pause().resume();
                ShadowLooper.idleMainLooper();
                controller = caller;
            }
            started = Shadows.shadowOf(controller.get()).getNextStartedActivityForResult();
            while (started != null && started.intent.getComponent() == null) {
                System.out.println("  started outside the app: " + started.intent);
                started = Shadows.shadowOf(controller.get()).getNextStartedActivityForResult();
            }
            // Android ends a finished screen, which leaves the listeners it joined while resumed.
            if (own.get().isFinishing()) own.pause().stop().destroy();
            if (controller != own && controller.get().isFinishing()) controller.pause().stop().destroy();
            caller = controller;
            intent = started == null ? null : started.intent;
            // A caller that took a result and starts nothing more is where the app stops.
            if (intent == null && caller.get() != activity) {
                activity = caller.get();
                show(screen + 1, activity);
            }
        }
        server.close();
        // What the start ended on: the application's init status, the engine's state, the last screen.
        ((com.telteno.ms.engine.MobileSecurityApplication) app).addInitObserver(
                (status, data) -> System.out.println("init status: " + status));
        System.out.println("engine state: " + ProtectionManager.getInstance().state);
        System.out.println("last screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        // Refused, a new install has no subscription: the setup screen tells so and offers to try again.
        Assert.assertTrue(activity.getClass().getName(), activity instanceof SplashScreenActivity && !activity.isFinishing());
        Assert.assertEquals(activity.getString(R.string.splash_failed), ((TextView) find(activity, "message_text")).getText().toString());
        Assert.assertTrue(find(activity, "message_button").isShown());
    }

    private static void show(int screen, Activity activity) throws Exception {
        System.out.println("screen " + screen + ": " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            new java.io.File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/start-" + screen + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static View find(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id != 0 ? activity.findViewById(id) : null;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
