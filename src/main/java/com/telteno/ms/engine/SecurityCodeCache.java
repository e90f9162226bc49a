/*
 * Tracks started, paused and finishing activities through lifecycle callbacks, keyed by activity
 * simple class name with weak references so entries never keep an activity alive. startedCount
 * rises on each start and falls exactly once per activity, either when a finishing activity pauses
 * or on its stop otherwise. active is cleared once no activity is started outside a configuration
 * change, or when a paused activity stops while finishing.
 */
package com.telteno.ms.engine;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.util.ArrayMap;

public class SecurityCodeCache implements Application.ActivityLifecycleCallbacks {
    /**
     * Lazily created with no synchronization; lifecycle callbacks arrive on the main thread.
     */
    private static SecurityCodeCache instance = null;
    public boolean active;
    public int startedCount;
    public final Map<String, List<WeakReference<Activity>>> pausedActivities = new ArrayMap<>(3);
    private final Map<String, List<WeakReference<Activity>>> finishingActivities = new ArrayMap<>(3);
    public final Map<String, List<WeakReference<Activity>>> startedActivities = new ArrayMap<>(3);

    public static SecurityCodeCache getInstance() {
        if (instance == null) {
            instance = new SecurityCodeCache();
        }
        return instance;
    }

    private SecurityCodeCache() {
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivityStarted(Activity activity) {
        // Paired with one decrement in onActivityPaused or onActivityStopped, never both.
        this.startedCount++;
        addActivity(activity, this.startedActivities);
    }

    public void onActivityResumed(Activity activity) {
        // Resuming removes the activity from both pause-state maps, so a later pause records its
        // current state afresh.
        removeActivity(activity, this.pausedActivities);
        removeActivity(activity, this.finishingActivities);
    }

    public void onActivityPaused(Activity activity) {
        removeActivity(activity, this.pausedActivities);
        removeActivity(activity, this.finishingActivities);
        // A finishing activity is counted down here and put in the finishing map;
        // onActivityStopped sees it there and does not count it down again.
        if (activity.isFinishing()) {
            this.startedCount--;
            addActivity(activity, this.finishingActivities);
            return;
        }
        addActivity(activity, this.pausedActivities);
    }

    public void onActivityStopped(Activity activity) {
        // Example: A starts (count 1), pauses without finishing, stops: it is not in finishing, so
        // count falls to 0 and active is cleared. If A finishes instead, count falls to 0 at pause
        // and stop only removes it from finishing.
        if (!removeActivity(activity, this.finishingActivities)) {
            this.startedCount--;
            removeActivity(activity, this.startedActivities);
        }
        if (this.startedCount == 0 && !activity.isChangingConfigurations()) {
            this.active = false;
        }
        if (removeActivity(activity, this.pausedActivities) && activity.isFinishing()) {
            this.active = false;
        }
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Activities of the same class share one list; identity comparison keeps two live instances
     * apart, and adding one already present does nothing.
     */
    private static void addActivity(Activity activity, Map<String, List<WeakReference<Activity>>> store) {
        String key = activity.getClass().getSimpleName();
        List<WeakReference<Activity>> list = (List) store.get(key);
        if (list == null) {
            list = new ArrayList(3);
        } else {
            for (WeakReference<Activity> ref : list) {
                if (((Activity) ref.get()) == activity) {
                    return;
                }
            }
        }
        list.add(new WeakReference(activity));
        store.put(key, list);
    }

    private static boolean removeActivity(Activity activity, Map<String, List<WeakReference<Activity>>> store) {
        String key = activity.getClass().getSimpleName();
        List<WeakReference<Activity>> list = (List) store.get(key);
        if (list == null) {
            return false;
        }
        boolean found = false;
        int i = 0;
        // The index advances only when the entry is kept; removing an entry shifts the next one
        // into slot i. Cleared references are pruned on the way, and an emptied list drops its
        // key.
        while (i < list.size()) {
            WeakReference<Activity> ref = (WeakReference) list.get(i);
            Activity alive = (Activity) ref.get();
            if (alive != activity) {
                if (alive == null) {
                    list.remove(ref);
                } else {
                    i++;
                }
            } else {
                list.remove(ref);
                found = true;
            }
        }
        if (list.size() == 0) {
            store.remove(key);
        } else {
            store.put(key, list);
        }
        return found;
    }
}
