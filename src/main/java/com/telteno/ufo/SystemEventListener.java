/*
 * Turns system broadcasts into start requests for UltralightService, each tagged with an
 * extra_data_starttype code and, where the broadcast names one, a mount path or a package name.
 * Mount, package-add, screen, power and boot events are gated by a boolean from Settings2, while
 * unmount and package-removal requests go out with no setting check. Every request is sent through
 * ServiceLauncher.launch. Settings2 is reached with the receiver's context when ScannerService has
 * no context, and through its no-argument getInstance otherwise.
 */
package com.telteno.ufo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.core.ScannerService;
import app.core.ServiceLauncher;
import app.core.Settings2;
import app.core.UltralightService;

public class SystemEventListener extends BroadcastReceiver {
    public SystemEventListener() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Returns early on a null context or intent so that no later line dereferences them.
        if (context == null || intent == null) {
            return;
        }

        final String action = intent.getAction();
        final Uri data = intent.getData();

        // Mount is gated by ULSETT_a2 and sends start type 3 with the mount path; a null or empty
        // path sends nothing.
        if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            if (data != null) {
                final String path = data.getPath();
                if (path != null && !"".equals(path)) {
                    final boolean dailyScan;
                    // Without a ScannerService context, the receiver's own context is handed to
                    // Settings2. The same choice is repeated for every setting read in this class.
                    if (ScannerService.getContext() == null) {
                        dailyScan = Settings2.getInstance(context).getBoolean("ULSETT_a2");
                    }
                    else {
                        dailyScan = Settings2.getInstance().getBoolean("ULSETT_a2");
                    }
                    if (dailyScan) {
                        final Intent ulScan = new Intent(context, UltralightService.class);
                        ulScan.putExtra("extra_data_starttype", 3);
                        ulScan.putExtra("extra_data_mountpoint", path);
                        ServiceLauncher.launch(context, ulScan);
                    }
                }
            }
        }
        else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            // EXTRA_REPLACING is true when the added package replaces one already installed, and
            // it is forwarded as extra_data_is_update.
            final boolean update = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if (data != null) {
                // For package broadcasts the data URI has the form package:name, so its
                // scheme-specific part is the package name.
                String pkgName = data.getEncodedSchemeSpecificPart();
                if (pkgName != null && !"".equals(pkgName)) {
                    boolean dailyScan;
                    if (ScannerService.getContext() == null) {
                        dailyScan = Settings2.getInstance(context).getBoolean("ULSETT_a1");
                    }
                    else {
                        dailyScan = Settings2.getInstance().getBoolean("ULSETT_a1");
                    }
                    // Package add is gated by ULSETT_a1 and sends start type 2.
                    if (dailyScan) {
                        Intent ulScan = new Intent(context, UltralightService.class);
                        ulScan.putExtra("extra_data_starttype", 2);
                        ulScan.putExtra("extra_data_pkgname", pkgName);
                        ulScan.putExtra("extra_data_is_update", update);
                        ServiceLauncher.launch(context, ulScan);
                    }
                }
            }
        }
        else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
            // Unmount sends start type -4 with the path and has no setting check, so every
            // non-empty unmounted path reaches the service.
            if (data != null) {
                final String path = data.getPath();
                if (path != null && !"".equals(path)) {
                    final Intent ulScan = new Intent(context, UltralightService.class);
                    ulScan.putExtra("extra_data_starttype", -4);
                    ulScan.putExtra("extra_data_mountpoint", path);
                    ServiceLauncher.launch(context, ulScan);
                }
            }
        }
        else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) || Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
            // Both removal actions share this branch, so an uninstall that delivers both
            // broadcasts launches two requests with start type -3.
            if(intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)){
                //We are replacing the package, no need to trigger a scan
                return;
            }
            if (data != null) {
                final String pkgName = data.getEncodedSchemeSpecificPart();
                if (pkgName != null && !"".equals(pkgName)) {

                    final Intent ulScan = new Intent(context, UltralightService.class);
                    ulScan.putExtra("extra_data_starttype", -3);
                    ulScan.putExtra("extra_data_pkgname", pkgName);
                    ServiceLauncher.launch(context, ulScan);
                }
            }
        }
        else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            // In startPowerScan, power connect maps to start type -7 and disconnect to -8.
            startPowerScan(context, true);
        }
        else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            startPowerScan(context, false);
        }
        else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            // Screen off sends -5 and screen on sends -6, both gated by ULSETT_a1 in
            // startScanWithType.
            startScanWithType(context, -5);
        }
        else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            startScanWithType(context, -6);
        }
        else if (action.equals(Intent.ACTION_BOOT_COMPLETED)){

            // Boot has its own gate, ULSETT_a11, and sends start type -10 with no other extras.
            boolean scanAtBoot;
            if (ScannerService.getContext() == null) {
                scanAtBoot = Settings2.getInstance(context).getBoolean("ULSETT_a11");
            }
            else {
                scanAtBoot = Settings2.getInstance().getBoolean("ULSETT_a11");
            }
            if (scanAtBoot) {
                final Intent ulScan = new Intent(context, UltralightService.class);
                ulScan.putExtra("extra_data_starttype", -10);
                ServiceLauncher.launch(context, ulScan);
            }
        }
    }

    /**
     * Used by the screen events: when ULSETT_a1 is true, it launches the service with only the
     * given start type.
     */
    private static final void startScanWithType(final Context context, final int startType) {
        boolean dailyScan;
        if (ScannerService.getContext() == null) {
            dailyScan = Settings2.getInstance(context).getBoolean("ULSETT_a1");
        }
        else {
            dailyScan = Settings2.getInstance().getBoolean("ULSETT_a1");
        }
        if(dailyScan) {
            Intent ulScan = new Intent(context, UltralightService.class);
            ulScan.putExtra("extra_data_starttype", startType);
            ServiceLauncher.launch(context, ulScan);
        }
    }

    /**
     * Uses the same ULSETT_a1 gate as startScanWithType; only the start type depends on the
     * connect flag.
     */
    private static final void startPowerScan(final Context context, boolean connect) {
        boolean dailyScan;
        if (ScannerService.getContext() == null) {
            dailyScan = Settings2.getInstance(context).getBoolean("ULSETT_a1");
        }
        else {
            dailyScan = Settings2.getInstance().getBoolean("ULSETT_a1");
        }
        if(dailyScan) {
            int starttype = connect ? -7 : -8;
            Intent ulScan = new Intent(context, UltralightService.class);
            ulScan.putExtra("extra_data_starttype", starttype);
            ServiceLauncher.launch(context, ulScan);
        }
    }
}
