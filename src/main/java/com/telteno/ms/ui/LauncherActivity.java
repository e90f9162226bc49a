/*
 * Routes the app's start intents to MainActivity. A page type, taken from an int extra or from a
 * uri of the form <package>://pagetype:<port>, is passed on as the "pagetype" extra. A launcher
 * tap while this activity is not the task root just finishes, and brings MainActivity forward only
 * when it is already on top. Any other intent starts MainActivity with a flag marking a start by
 * the user. The launched field keeps one instance from starting MainActivity twice.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.telteno.ms.engine.MobileSecurityApplication;

import app.core.ComponentHelper;

public class LauncherActivity extends Activity {
    private boolean launched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isTaskRoot() == false) { }

        Intent intent = getIntent();

        if (intent == null) {
            finish();
            return;
        }

        // The page type comes from the "pagetype" extra or from the port of a
        // <package name>://pagetype uri
        int pagetype = -1;
        // The extra wins, and the uri is read only when the extra is absent. A uri with the
        // package name as scheme, host "pagetype" and port 3 gives page type 3. A uri with no port
        // gives -1 from getPort and falls through to the normal launch.
        if (intent.hasExtra("pagetype")) {
            pagetype = intent.getIntExtra("pagetype", -1);
        } else {
            Uri data = null;
            data = intent.getData();

            String packageName = getPackageName();
            if (null != data && packageName.equals(data.getScheme())
                    && "pagetype".equals(data.getHost())) {
                pagetype = data.getPort();
            }
        }
        if (pagetype != -1) {
            Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
            mainIntent.putExtra("pagetype", pagetype);

            startActivity(mainIntent);
            finish();
            return;
        }

        boolean isLauncherIntent = intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                Intent.ACTION_MAIN.equals(intent.getAction());

        // A launcher intent arriving in an existing task must not stack another MainActivity on
        // top of it.
        if (isTaskRoot() == false && isLauncherIntent) {
            finish();

            if (isMainActivityOnTop()) {
                return;
            }

            ComponentName name = ComponentHelper.getTopComponent(
                    MobileSecurityApplication.getAppContext());

            name.getClassName();

            // If this activity is still on top, the check runs again after 500 ms; its result is
            // ignored, but a match then still launches MainActivity.
            if (name.getClassName().equals(LauncherActivity.class.getName())) {

                final LauncherActivity activity = this;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.isMainActivityOnTop();
                    }
                }, 500);
            }
        } else {
            launchMainActivity();
        }
    }

    private boolean isMainActivityOnTop() {
        ComponentName name = ComponentHelper.getTopComponent(
                MobileSecurityApplication.getAppContext());
        name.getClassName();

        if (name.getClassName().equals(MainActivity.class.getName())) {
            launchMainActivity();
            return true;
        }
        return false;
    }

    private void launchMainActivity() {
        // Repeated calls, for example from the delayed check, start MainActivity at most once.
        if (!launched) {
            launched = true;
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra("intent_app_started_by_user", true);
            startActivity(intent);

            // The launcher path may already have called finish, so it is not called again.
            if (!isFinishing()) {
                finish();
            }
        }
    }
}
