package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Packages the device cannot be used without (the home screens): app control always allows them.
 */
public final class SystemPackages {
    private SystemPackages() {
    }

    public static Collection<String> getSystemPackages(Context context) {
        Set<String> packages = new HashSet<>();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(home, 0)) {
            packages.add(info.activityInfo.packageName);
        }
        return packages;
    }
}
