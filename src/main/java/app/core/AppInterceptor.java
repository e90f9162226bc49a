package app.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.telteno.activitymonitor.TaskInfo;
import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.ITrackingHelper;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.Calendar;
import java.util.Date;

/**
 * Decides whether started applications may run, based on the daily time limit and curfew,
 * and collects their usage time.
 */
public final class AppInterceptor extends ActivityMonitorBase implements Handler.Callback {

	// Application currently being tracked
	private PendingApp pendingApp;

    // Scheduled tasks handler and commands
    private final Handler handler;

    /**
     * Handler message codes. Both are sent TICK_SPEED_MS (10000 ms, 10 s) after an app is allowed.
     * The ticker re-reports the pending task to the listener. MSG_NOT_YET_LAUNCHED stores the
     * app's usage and forgets it.
     */
    private static final int MSG_PERIODIC_TICKER = 692;
	
	private static final int MSG_NOT_YET_LAUNCHED = 693;
	
	private static final int TICK_SPEED_MS = 10000;
	
	private final InterceptionCallback listener;

	private final AppControlManager2 rules;

	public AppInterceptor(Context context, InterceptionCallback listener) {
		super(context);

		this.listener = listener;
		this.rules = ProtectionManager.getInstance().getScanStateStore();

        handler = new Handler(this);
	}

	@Override
	public final TaskInfo getPendingTask(boolean isForeground) {
    	// Application moved to background: cancel pending messages and collect usage
        if (!isForeground) {
            // Every queued message acts on pendingApp, so it is dropped here to keep a late tick
            // from firing for an app that has already left the foreground.
            handler.removeCallbacksAndMessages(null);
            if (pendingApp != null) {
            	accumulateUsage(pendingApp.packageName, Clock.getCalendar(context));
            	// Marks this interval as stored, so the next accumulateUsage call for the same app
            	// skips it instead of counting it twice.
            	pendingApp.delivered = true;
            }
        } 
        
        // Application in foreground while still pending
        else if (pendingApp != null && pendingApp.task != null) {
            // Stop sending pending messages
            handler.removeCallbacksAndMessages(null);

            TaskInfo task = pendingApp.task;
            if (isAllowed(task)) {
                return task;
            }
		}
		return null;
	}
	
	@Override
	protected final boolean shouldAllow(TaskInfo task) {
	
		// Permissions missing, allow all applications
		if (!rules.checkPermissions(context)) {
			// Returns before the handler or pendingApp is touched, so nothing is tracked or stored
			// while permissions are missing.
			return true;
		}
		
        // Any earlier tick is cancelled before deciding. A new one is scheduled only if this app
        // ends up tracked.
        handler.removeCallbacksAndMessages(null);
        final String packageName = task.topComponent.getPackageName();
        
    	// Another application has been started: store the usage of the previous one
        if (pendingApp != null && !packageName.equals(pendingApp.packageName)) {
        	accumulateUsage(pendingApp.packageName, Clock.getCalendar(context));
        	pendingApp = null;
        }
           
        // Check app policy
        final AppControlManager2.AppPolicy input = rules.resolvePolicy(packageName, task.topComponent.getClassName());
        if (input == AppControlManager2.AppPolicy.AllowAlways) {
        	return true;
        }
        if (input == AppControlManager2.AppPolicy.BlockAlways) {
        	return false;
        }
            	
        if (!rules.isUsageTracked()) {
        	return true;
        }
        
		// Otherwise check blocking policy and time limits
		Calendar today = Clock.getCalendar(context);
		
    	Calendar now = Calendar.getInstance();
        int weekDay = now.get(Calendar.DAY_OF_WEEK);
        Doorman.TimeLimitRule policy = rules.getDaySchedule(weekDay);
        
		final boolean isOverAdHoc = policy.hasAdHoc;
		final boolean isInCurfew = rules.isWithinCurfew(today);
		
		if (!isOverAdHoc && !isInCurfew && ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
            // No time limit and no curfew
            return true;
        }
        
		if (isOverAdHoc) {
			// Usage is stored before the total is compared, so the current session counts toward
			// the limit.
			accumulateUsage(packageName, today);
			
			policy = rules.getDaySchedule(today.get(Calendar.DAY_OF_WEEK));
			// Capped at 86400000 ms, which is 24 hours. For example, a 7200000 ms limit plus
			// 3600000 ms of extra time gives 10800000.
			int limit = Math.min(policy.dailyLimit + policy.adHocTime, 86400000);
			if (rules.getRemainingMinutes() >= limit) {
				pendingApp = null;
				if (!warned) {
					// Report only the first block after the limit has been reached
					warned = true;
					ITrackingHelper helper = TrackingHelper.getInstance();
					Object[] args = new Object[1];
					ActivationHelper.getInstance();
					args[0] = !"https://%1$s.gateway.example/client-api/v3/clients/me/products/main".isEmpty();
	    			helper.onEvent(50, args);
				}
				return false;
			}

			// Once the app is under the limit again, the next block is reported again.
			warned = false;
		}
		
		// Block applications during curfew
		if (isInCurfew) {
			// Clearing pendingApp keeps later background events and messages from adding usage for
			// a blocked app.
			pendingApp = null;
			return false;
		}

		// Track application
        pendingApp = new PendingApp();
        pendingApp.packageName = packageName;
        pendingApp.task = task;
        pendingApp.delivered = false;

        // With accessibility enabled, the ticker re-reports the task. Otherwise one delayed
        // message stores the usage and forgets the app.
        if (FsAccessibility.isEnabled(context)) {
        	handler.sendEmptyMessageDelayed(MSG_PERIODIC_TICKER, TICK_SPEED_MS);
        }
        else handler.sendEmptyMessageDelayed(MSG_NOT_YET_LAUNCHED, TICK_SPEED_MS);
        
        return true;
	}
	
	private boolean warned = false;
	
	final class PendingApp {
        String packageName;
        TaskInfo task;
        boolean delivered; // Usage already collected when moved to background
    }
	
	// Stores the accumulated usage time of the given application
    private int accumulateUsage(String packageName, Calendar today) {
    	int limit = rules.getAppPolicyCode(packageName);
    	Date lastTimeChecked = rules.getLastUpdate(packageName);

    	boolean countUsage = false;
    	if (rules.isFirstRun()) {
    		limit = 0;
    	}
    	else if (lastTimeChecked == null) {
    		limit = 0;
    	}
    	else if (pendingApp == null) {
    		// Nothing pending: keep the stored usage as is
    	}
    	else if (pendingApp.delivered){
    		// Consumes the flag, so only one call is skipped.
    		pendingApp.delivered = false;
    	}
    	else countUsage = true;
    	
    	// Add the time passed since the last update
    	if (countUsage && lastTimeChecked != null) {
    		limit += (int) (today.getTimeInMillis() - lastTimeChecked.getTime());
    	}
    	
		rules.setLastUpdate(packageName, today.getTime());
    	rules.setTimeLimit(packageName, limit);
    	
    	return limit;
    }
    
    @Override
    public final boolean handleMessage(Message msg) {
    	if (msg.what == MSG_PERIODIC_TICKER) {
    		if (listener != null && pendingApp != null && pendingApp.task != null) {
    			notifyListener(listener, pendingApp.task);
    		}
    	}
    	else if (msg.what == MSG_NOT_YET_LAUNCHED) {
    		if (pendingApp != null) {
            	Calendar now = Clock.getCalendar(context);
            	accumulateUsage(pendingApp.packageName, now);
            	pendingApp = null;
    		}
    	}
        return true;
    }
}
