package app.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.content.pm.PackageManager;

/**
 * App-level checks on the installed package.
 */
public final class FeatureGate {
    private FeatureGate() {
    }

    /** Hears how a request ended, as an Activity result code. */
    public interface ResultListener {
        void onPendingResult(int resultCode);
    }

    /**
     * An infected file that is an installed package's APK can't be deleted as a file: asks the
     * user to uninstall that package. Reports RESULT_OK once the request is handed on (or when no
     * package holds the file), RESULT_CANCELED when it can't be shown.
     */
    public static void requestScan(Context context, String path, ResultListener listener) {
        int result = Activity.RESULT_OK;
        for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
            if (path.equals(app.sourceDir)) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + app.packageName))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException e) {
                    result = Activity.RESULT_CANCELED;
                }
            }
        }
        listener.onPendingResult(result);
    }

    /** The installed version name; "" when the package cannot be read. */
    public static String getAppVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
