/*
 * Lists the runtime permissions a category needs and reports which ones are missing, permanently
 * denied, or grouped by permission group for display. STARTUP is the only constant, and it builds
 * its list from the features available. Every query starts from getMissingPermissions, which drops
 * duplicates and granted permissions, so the other checks see only permissions still to request.
 */
package com.telteno.ms.engine;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Build;

import com.telteno.ms.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.core.PermissionRationale;
import app.core.ProtectionFeature;
import app.core.ServiceLauncher;

public enum RuntimePermissionCategory {
    /**
     * READ_PHONE_STATE is always required; location and storage are added only when the finder and
     * antivirus features are available.
     */
    STARTUP {
        @Override
        protected final String[] getRequiredPermissions(Context context) {
            List<String> requestPermissions = new LinkedList();
            requestPermissions.add("android.permission.READ_PHONE_STATE");
            if (ProtectionFeature.FINDER.isAvailable(context)) {
                requestPermissions.add("android.permission.ACCESS_FINE_LOCATION");
            }
            if (ProtectionFeature.ANTI_VIRUS.isAvailable(context)) {
                requestPermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
            }
            return (String[]) requestPermissions.toArray(new String[requestPermissions.size()]);
        }
    };

    /**
     * Default for constants that need no permissions, so their missing list is empty.
     */
    protected String[] getRequiredPermissions(Context context) {
        return new String[0];
    }

    public final String[] getMissingPermissions(Context context) {
        String[] requiredPermissions = getRequiredPermissions(context);
        List<String> missingPermissions = new LinkedList();
        for (String requestedPermission : requiredPermissions) {
            // checkPermission results other than 0 (PERMISSION_GRANTED) count as missing; the
            // contains check keeps duplicates out while preserving the required order.
            if (!missingPermissions.contains(requestedPermission) && ServiceLauncher.checkPermission(context, requestedPermission) != 0) {
                missingPermissions.add(requestedPermission);
            }
        }
        return (String[]) missingPermissions.toArray(new String[missingPermissions.size()]);
    }

    public final boolean hasMissingPermissions(Context context) {
        // Below API 23, permissions are granted at install, so this is false there whatever the
        // lookup says.
        return Build.VERSION.SDK_INT >= 23 && getMissingPermissions(context).length > 0;
    }

    public final boolean hasPermanentlyDeniedPermissions(Activity context) {
        String[] missingPermissions = getMissingPermissions(context);
        List<String> permanentlyDeniedPermissions = new LinkedList();
        for (String hasPermission : missingPermissions) {
            // A missing permission counts as permanently denied when it is denied (-1) and the
            // system would not show a rationale.
            if (ServiceLauncher.checkPermission(context, hasPermission) == -1 && !PermissionRationale.shouldShow(context, hasPermission)) {
                permanentlyDeniedPermissions.add(hasPermission);
            }
        }
        return permanentlyDeniedPermissions.size() > 0;
    }

    public final Map<String, PermissionGroupInfo> getPermissionGroups(Context context) {
        Map<String, PermissionGroupInfo> groups = new HashMap();
        String[] permissions = getMissingPermissions(context);
        PackageManager pm = context.getPackageManager();
        for (String perm : permissions) {
            try {
                // 128 is GET_META_DATA. Each group is looked up once, and names the package
                // manager cannot resolve are skipped silently.
                PermissionInfo pi = pm.getPermissionInfo(perm, 128);
                if (!groups.containsKey(pi.group)) {
                    groups.put(pi.group, pm.getPermissionGroupInfo(pi.group, 128));
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return groups;
    }

    /**
     * Only the storage, location and phone groups have labels, each formatted with a fixed display
     * name; any other group returns null.
     */
    public static String getPermissionGroupLabel(Context context, String permissionGroup) {
        Map<String, String> groups = new HashMap();
        groups.put("android.permission-group.STORAGE", context.getString(R.string.fs_runtime_permission_group_label_storage, "Family Guard"));
        groups.put("android.permission-group.LOCATION", context.getString(R.string.fs_runtime_permission_group_label_location, "Family Guard"));
        groups.put("android.permission-group.PHONE", context.getString(R.string.fs_runtime_permission_group_label_phone, "Family Guard"));
        return (String) groups.get(permissionGroup);
    }
}
