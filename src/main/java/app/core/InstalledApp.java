/*
 * Wraps one installed package for reporting. It captures the package name, a display label and the
 * installer package, derives an id from a SHA-256 hash of the package name, and can render the app
 * icon as a PNG data URI. Both constructors read through the application context's PackageManager;
 * the String form throws NameNotFoundException when the package is not installed.
 */
package app.core;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public final class InstalledApp {
    private final String packageName;
    private final String installer;
    private final String label;
    public final String id;

    public InstalledApp(final PackageInfo packageInfo) {
        this.packageName = packageInfo.packageName;
        this.id = InstalledApp.buildUniqueId(this.packageName);
        final PackageManager packageManager =
                MobileSecurityApplication.getAppContext().getPackageManager();

        final String label =
                packageInfo.applicationInfo.loadLabel(packageManager).toString();
        // A blank or whitespace-only label falls back to the package name.
        this.label = !TextUtils.isEmpty(label.trim()) ?
                        label : packageInfo.packageName;
        // This may be null when the installer is unknown, and toJson then writes app_store as JSON
        // null.
        this.installer = packageManager.getInstallerPackageName(this.packageName);
    }

    public InstalledApp(final String packageName)
            throws PackageManager.NameNotFoundException {
        this(MobileSecurityApplication.getAppContext().getPackageManager().getPackageInfo(
                packageName,
                0));
    }

    /**
     * All three keys are always present, because null values become JSON null.
     */
    public final JsonObject toJson() {
        final JsonObject result = new JsonObject();
        result.addProperty("package", this.packageName);
        result.addProperty("label", this.label);
        result.addProperty("app_store", this.installer);
        return result;
    }

    /**
     * Returns an empty string if the package is gone or if any step of loading, drawing or
     * encoding fails.
     */
    public final String getIconDataUri() {
        String result = "";
        try {
            final PackageManager packageManager =
                    MobileSecurityApplication.getAppContext().getPackageManager();
            final PackageInfo packageInfo =
                    packageManager.getPackageInfo(this.packageName, 0);
            final Drawable drawable = packageInfo.applicationInfo.loadIcon(packageManager);

            final Bitmap bitmap;
            // A BitmapDrawable that holds a bitmap is encoded as it is; any other drawable is
            // painted onto a new ARGB canvas.
            if ((drawable instanceof BitmapDrawable) &&
                    (((BitmapDrawable) drawable).getBitmap() != null)) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                // Drawables without a positive intrinsic size, such as plain color drawables
                // reporting -1, are drawn into a 1x1 bitmap.
                if ((drawable.getIntrinsicWidth() > 0) && (drawable.getIntrinsicHeight() > 0))
                    bitmap = Bitmap.createBitmap(
                            drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight(),
                            Bitmap.Config.ARGB_8888);
                else
                    bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

                final Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

            return "data:image/png;base64," +
                    String.valueOf(Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Returns "x" plus the lowercase hex digest, or null when the digest comes back null.
     * Locale.ENGLISH keeps the lowercasing independent of the device locale.
     */
    public static String buildUniqueId(final String packageName) {
        final String hash = Digests.digestHex(Digests.DigestAlgorithm.SHA256, packageName);
        return (hash != null) ? ("x" + hash.toLowerCase(Locale.ENGLISH)) : hash;
    }

}
