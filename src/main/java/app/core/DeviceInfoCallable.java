/*
 * Gathers device facts into one JSON object and passes it to UpstreamCallback.addObject. These are
 * the OS release, manufacturer, model, screen size, an encoded Android ID, locale language and
 * time zone, plus fixed SDK version fields. The Callable result is always null. A JSONException is
 * logged instead of thrown, and in that case nothing is delivered.
 */
package app.core;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

final class DeviceInfoCallable implements Callable<Object> {

    private final UpstreamCallback listener;
    private final Context context;

    public DeviceInfoCallable(final UpstreamCallback listener, final Context context) {
        this.listener = listener;
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final Object call() {
        try {
            final JSONObject json = new JSONObject();
            // androidId is used only as input to JsonMerger.encode for device_id; the raw value is
            // not put in the JSON.
            final String androidId = Settings.Secure.getString(this.context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            final JSONObject device = new JSONObject();
            final JSONObject os = new JSONObject();
            os.put("kind", "android");
            os.put("version", Build.VERSION.RELEASE);
            // The name repeats the release string with a prefix, so release 9 gives "Android 9".
            os.put("name", "Android " + Build.VERSION.RELEASE);
            device.put("operating_system", os);

            device.put("manufacturer", Build.MANUFACTURER);
            device.put("model", Build.MODEL);

            final JSONObject resolution = new JSONObject();
            // getDefaultDisplay and the width and height getters are deprecated, which is why call
            // suppresses deprecation warnings.
            final WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();
            // Display.getSize exists from API 13 on. Older versions fall back to getWidth and
            // getHeight, and both paths give the default display's size in pixels.
            if (Build.VERSION.SDK_INT >= 13) {
                final Point size = new Point();
                display.getSize(size);
                resolution.put("width", size.x);
                resolution.put("height", size.y);
            } else {
                resolution.put("width", display.getWidth());
                resolution.put("height", display.getHeight());
            }
            device.put("display_resolution", resolution);

            device.put("device_id", JsonMerger.encode(androidId, ".1]~Hda%+G,E"));

            device.put("language", Locale.getDefault().getLanguage());
            device.put("timezone", TimeZone.getDefault().getID());
            // rooted is reported as false without any check being made.
            device.put("rooted", false);

            json.put("device", device);

            // The sdk object carries fixed version and date strings, not values read at run time.
            final JSONObject sdk = new JSONObject();
            sdk.put("version", "0.0.0-SNAPSHOT");
            sdk.put("date", "2018-08-31T10:56:56+0300");
            json.put("sdk", sdk);

            this.listener.addObject(json);
        } catch (final JSONException e) {
            Logger2.error("Upstream.CollectDeviceInfoCallable", e.toString());
            Logger2.error("Upstream.CollectDeviceInfoCallable", Log.getStackTraceString(e));
        }

        return null;
    }
}
