package app.core;

import android.content.Context;

import java.io.File;

/**
 * Files kept for the update information last acted on, in the cache folder "update". New update
 * information makes them stale.
 */
public final class UpdateCache {
    private UpdateCache() {
    }

    public static File getDir(Context context) {
        return new File(context.getCacheDir(), "update");
    }

    /** Deletes the cached files; true when none is left. */
    public static boolean clear(Context context) {
        boolean cleared = true;
        File[] files = getDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                cleared &= file.delete();
            }
        }
        return cleared;
    }
}
