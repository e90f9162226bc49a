package app.core;

import android.app.Activity;
import android.content.Context;

/**
 * Whether the system would show a rationale before asking for a permission again.
 */
public final class PermissionRationale {
    private PermissionRationale() {
    }

    public static boolean shouldShow(Context context, String permission) {
        return context instanceof Activity && ((Activity) context).shouldShowRequestPermissionRationale(permission);
    }
}
