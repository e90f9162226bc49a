/*
 * Keeps a weakly held list of activities, with each activity added once, so the list alone does
 * not keep them alive.
 */
package app.core;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The app's activities that have shown their screen, held weakly.
 */
public final class ActivityRegistry {
    private static final List<WeakReference<Activity>> activities = new ArrayList<>();

    private ActivityRegistry() {
    }

    public static synchronized void register(Context appContext, Activity activity) {
        // Each call also prunes entries whose activity was collected or destroyed. The scan stops
        // at a match, so entries after it are pruned on a later call.
        for (Iterator<WeakReference<Activity>> it = activities.iterator(); it.hasNext(); ) {
            Activity a = it.next().get();
            if (a == null || a.isDestroyed()) {
                it.remove();
            } else if (a == activity) {
                return;
            }
        }
        activities.add(new WeakReference<>(activity));
    }
}
