/*
 * Builds one JSON record describing the app and its configuration and hands it to an
 * UpstreamCallback when run as a Callable. call reads five string fields from the R.if_ it holds
 * and adds a fixed format tag. It nests the package-derived object from buildApplicationJson and
 * passes the result to listener.addObject. The Callable result is always null.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.firebase.messaging.R;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

final class CollectApplicationInfoCallable implements Callable<Object> {

    private final UpstreamCallback listener;
    private final Context context;
    private final R.if_ appConfig;

    public CollectApplicationInfoCallable(final UpstreamCallback listener, final Context context, final R.if_ appConfig) {
        this.listener = listener;
        this.context = context;
        // The constructor keeps new R.if_(appConfig) rather than the argument itself, and call
        // reads its fields later.
        this.appConfig = new R.if_(appConfig);
    }

    @Override
    public final Object call() {
        final String source = this.appConfig.ॱ;
        final String tenantId = this.appConfig.ˏ;
        final String language = this.appConfig.ˎ;
        final String brandKey = this.appConfig.ˋ;
        final String baseTenantId = this.appConfig.ˊ;

        // A JSONException from any put or from addObject is logged with its stack trace, and then
        // nothing is delivered.
        try {
            final JSONObject json = new JSONObject();
            json.put("source", source);
            json.put("format", "base-v2-client");
            json.put("tenant_id", tenantId);
            json.put("base_tenant_id", baseTenantId);
            json.put("brand_key", brandKey);
            json.put("application", buildApplicationJson(this.context, language));

            this.listener.addObject(json);
        } catch (final JSONException e) {
            Logger2.error("Upstream.CollectApplicationInfoCallable", e.toString());
            Logger2.error("Upstream.CollectApplicationInfoCallable", Log.getStackTraceString(e));
        }

        return null;
    }

    /**
     * With a null context only language is set. If the package lookup fails, name, version and
     * package_name are left out, but language is still added.
     */
    private static JSONObject buildApplicationJson(final Context context, final String language) throws JSONException {
        final JSONObject app = new JSONObject();
        final String packageName;
        if (context != null) {
            packageName = context.getPackageName();

            final PackageManager packageManager = context.getPackageManager();
            try {
                final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                // The label is looked up from the ApplicationInfo of this same package.
                app.put("name", context.getPackageManager().getApplicationLabel(packageInfo.applicationInfo));
                app.put("version", packageInfo.versionName);
                app.put("package_name", packageName);
            } catch (final PackageManager.NameNotFoundException e) {
                Logger2.error("Upstream.CollectApplicationInfoCallable", e.toString());
                Logger2.error("Upstream.CollectApplicationInfoCallable", Log.getStackTraceString(e));
            }
        }
        // org.json removes a key when put is given a null value, so a null language leaves the key
        // absent; the same holds for the top-level fields.
        app.put("language", language);
        return app;
    }
}
