/*
 * Polls usage events on the main thread to find each newly resumed activity and passes it to
 * check(). check asks AppInterceptor whether the task is allowed. If it is not, every registered
 * callback is told and, unless suppressed, the block screen opens for that package. Monitoring is
 * turned on by a start-intent extra or through the bound interface, and while it is on the poll
 * reschedules itself every pollMs. foreground holds the last component seen, so one activity
 * resumed twice in a row is checked once.
 */
package app.core;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;

import com.telteno.activitymonitor.TaskInfo;
import com.telteno.ms.ui.AppBlockedActivity;

/**
 * Watches which activity comes to the foreground (usage-access events, polled) and has
 * AppInterceptor decide on it; a blocked task gets the block screen and is reported to the bound
 * callbacks.
 */
public final class InterceptionService extends Service implements Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RemoteCallbackList<InterceptionCallback> callbacks = new RemoteCallbackList<>();
    private AppInterceptor interceptor;
    private boolean monitoring;
    /**
     * Set through the bound interface; when true, callbacks are still told but no block screen is
     * opened.
     */
    private boolean suppressed;
    /**
     * Delay between polls in milliseconds; setTimeout takes centiseconds, so 50 gives 500.
     */
    private int pollMs = 1000;
    /**
     * End of the window the last poll read; the next poll starts here, so consecutive windows
     * neither overlap nor leave gaps.
     */
    private long lastQuery;
    private ComponentName foreground;

    /** The interceptor's ticker: the tracked task is checked again while it stays in front. */
    private final InterceptionCallback.Stub ticker = new InterceptionCallback.Stub() {
        @Override
        public void onIntercepted(TaskInfo task) {
            // Lets the interceptor run the same allow-or-block decision again for a task it is
            // tracking.
            check(task);
        }
    };

    private final ActivityInterceptionManager.Stub binder = new ActivityInterceptionManager.Stub() {
        @Override
        public boolean addCallback(InterceptionCallback listener) {
            return callbacks.register(listener);
        }

        @Override
        public boolean removeCallback(InterceptionCallback listener) {
            return callbacks.unregister(listener);
        }

        @Override
        public void setTimeout(int centisec) {
            pollMs = centisec * 10;
        }

        @Override
        public void setMonitoring(boolean enabled) {
            // Binder calls arrive on a binder thread; posting keeps every monitoring change on the
            // main thread, where the poll runs.
            handler.post(() -> InterceptionService.this.setMonitoring(enabled));
        }

        @Override
        public void setSuppressed(boolean value) {
            suppressed = value;
        }

        @Override
        public void clearAll() {
            // Walked from the end because unregistering shifts the items after the removed one.
            for (int i = callbacks.getRegisteredCallbackCount() - 1; i >= 0; i--) {
                callbacks.unregister(callbacks.getRegisteredCallbackItem(i));
            }
        }

        @Override
        public void reset() {
            foreground = null;
        }

        @Override
        public boolean isActive() {
            return monitoring;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The ticker is handed over so the interceptor can call back into check().
        interceptor = new AppInterceptor(this, ticker);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        // A start without the extra, including a sticky restart with a null intent, leaves
        // monitoring as it was.
        if (extras != null && extras.containsKey("com.telteno.activitymonitor.extra.enableApplicationControlling")) {
            setMonitoring(extras.getBoolean("com.telteno.activitymonitor.extra.enableApplicationControlling"));
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        setMonitoring(false);
        // Unregisters every callback, so later broadcasts reach no one.
        callbacks.kill();
        super.onDestroy();
    }

    private void setMonitoring(boolean enabled) {
        // Removed first so that enabling twice does not start a second poll loop.
        handler.removeCallbacks(this);
        monitoring = enabled;
        if (enabled) {
            // The first poll looks back one interval, e.g. the last 1000 ms, so an activity that
            // has just resumed is caught.
            lastQuery = System.currentTimeMillis() - pollMs;
            handler.post(this);
        } else {
            // The app in front stops being tracked; its usage is stored.
            interceptor.getPendingTask(false);
            foreground = null;
        }
    }

    /** One poll: each activity resumed since the last poll is a new foreground task. */
    @Override
    public void run() {
        long now = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        UsageEvents events = usm.queryEvents(lastQuery, now);
        lastQuery = now;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.getNextEvent(event)) {
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                ComponentName component = new ComponentName(event.getPackageName(), event.getClassName());
                // Only a change of foreground component counts; an activity resumed again while it
                // is still the last one seen is skipped.
                if (!component.equals(foreground)) {
                    foreground = component;
                    TaskInfo task = new TaskInfo();
                    // Usage events give only the resumed activity, so it stands for both the top
                    // and the base of the task.
                    task.topComponent = component;
                    task.baseComponent = component;
                    check(task);
                }
            }
        }
        // Polling stops once monitoring is off; setMonitoring(false) also removes any run already
        // queued.
        if (monitoring) {
            handler.postDelayed(this, pollMs);
        }
    }

    private void check(TaskInfo task) {
        if (interceptor.isAllowed(task)) {
            return;
        }
        // beginBroadcast takes a snapshot of the callbacks and must be matched by finishBroadcast
        // before the next broadcast begins.
        int n = callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            interceptor.notifyListener(callbacks.getBroadcastItem(i), task);
        }
        callbacks.finishBroadcast();
        if (!suppressed) {
            String packageName = task.topComponent.getPackageName();
            AppControlManager2 rules = ProtectionManager.getInstance().getScanStateStore();
            Intent intent = new Intent(this, AppBlockedActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(AppBlockedActivity.EXTRA_PACKAGE, packageName);
            // True for any policy other than BlockAlways for this package and activity.
            intent.putExtra(AppBlockedActivity.EXTRA_BY_TIME,
                    rules.resolvePolicy(packageName, task.topComponent.getClassName()) != AppControlManager2.AppPolicy.BlockAlways);
            startActivity(intent);
        }
    }
}
