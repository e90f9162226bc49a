package app.core;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Component state helpers.
 */
public final class ComponentHelper {
    /**
     * Name-value pairs of the update server's XML answer: the name attribute and the text of each
     * element that has one, e.g. {@code <item name="version">2.1</item>}.
     */
    public final java.util.Hashtable<String, String> properties = new java.util.Hashtable<>();

    public ComponentHelper(java.io.InputStream in) throws java.io.IOException, org.xmlpull.v1.XmlPullParserException {
        org.xmlpull.v1.XmlPullParser parser = android.util.Xml.newPullParser();
        parser.setInput(in, null);
        for (int event = parser.next(); event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = event == org.xmlpull.v1.XmlPullParser.START_TAG ? parser.getAttributeValue(null, "name") : null;
            if (name != null) {
                properties.put(name, parser.nextText());
            }
        }
    }

    /** True when Play services are available; otherwise the user is told they are missing. */
    public static boolean showPlayServicesError(android.app.Activity activity) {
        if (ErrorDialogHelper.instance.checkAvailability(activity) == 0) {
            return true;
        }
        android.widget.Toast.makeText(activity, "Google Play services are not available.", android.widget.Toast.LENGTH_LONG).show();
        return false;
    }

    /** True when a service of the given class runs in this app. */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Logs the device's background-restriction and standby state under the given step. */
    public static void trackDeviceState(Context context, String step) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        CrashLogger.log("I", "ComponentHelper", step + ": background restricted=" + manager.isBackgroundRestricted());
    }

    /** The activity on top of this app's task; an empty class name when there is none. */
    public static ComponentName getTopComponent(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            ComponentName top = task.getTaskInfo().topActivity;
            if (top != null) {
                return top;
            }
        }
        return new ComponentName(context.getPackageName(), "");
    }

    /** The activity the user chose as default for the intent, or null when none is chosen. */
    public static ResolveInfo resolveDefaultActivity(Context context, android.content.Intent intent) {
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName)) {
            return null;
        }
        return info;
    }

    /** The resolved activities that belong to system apps. */
    public static List<ComponentName> getSystemComponents(PackageManager packageManager, List<ResolveInfo> resolved) {
        List<ComponentName> components = new ArrayList<>();
        for (ResolveInfo info : resolved) {
            if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                components.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            }
        }
        return components;
    }
}
