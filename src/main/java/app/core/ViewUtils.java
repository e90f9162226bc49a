/*
 * Scales dp by the system display density: 10 dp at density 2.0 gives 20 px.
 */
package app.core;

import android.content.res.Resources;

/**
 * Chart size helpers.
 */
public final class ViewUtils {
    private ViewUtils() {
    }

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
