package app.core;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import java.util.Collection;

/**
 * App version and store checks.
 */
public final class AdminChecks {
    private AdminChecks() {
    }

    /** The installed version code, 0 when the package can't be read. */
    public static int getAppVersionCode(Context context) {
        try {
            return (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** True when anti-theft administration is switched off in this build. */
    public static boolean isDisabled() {
        return false;
    }

    /** Opens the app's page in the store app, or in the browser when no store app is there. */
    public static void launchReview(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Opens the store's page for managing this app's subscription. */
    public static void startSubscriptionFlow(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/account/subscriptions?package=" + context.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Packages of the active device administrators. */
    public static Collection<String> getAdminPackages(Context context) {
        Set<String> packages = new HashSet<>();
        List<ComponentName> admins = ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).getActiveAdmins();
        if (admins != null) {
            for (ComponentName admin : admins) {
                packages.add(admin.getPackageName());
            }
        }
        return packages;
    }

    /** The installed version name, "" when the package can't be read. */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** True when the app's device administrator is active. */
    public static boolean isAdminActive() {
        return DeviceAdminManager.getInstance().isAdminEnabled();
    }


    /** The package of the default browser, null when the user has not chosen one. */
    public static String getDefaultBrowser(Context context) {
        ResolveInfo info = context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), PackageManager.MATCH_DEFAULT_ONLY);
        return info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName)
                ? null : info.activityInfo.packageName;
    }

}
