/*
 * Forwards package broadcasts to ApplicationControlService, adding the affected package name as an
 * extra.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.telteno.applicationcontrol.ApplicationControlService;
import com.telteno.ms.engine.MobileSecurityApplication;

public final class PackageChangeReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(
            final Context context,
            final Intent intent) {
        // The package name is the scheme-specific part of the intent's package: data URI.
        final String packageName = intent.getData().getSchemeSpecificPart();
        if (packageName == null) return;

        // Changes to this app's own package are ignored.
        if (packageName.equals(context.getPackageName())) return;
        final Context appContext = MobileSecurityApplication.getAppContext();
        // Copying the intent keeps its action, data and extras for the service; only the target
        // component and the package extra are added.
        final Intent launch = new Intent(intent);
        final ComponentName cmp = new ComponentName(appContext, ApplicationControlService.class);
        launch.putExtra("com.telteno.applicationcontrol.ApplicationControlService.EXTRA_PACKAGE_NAME", packageName);
        launch.setComponent(cmp);

        ApplicationControlService.start(appContext, launch);
    }
}
