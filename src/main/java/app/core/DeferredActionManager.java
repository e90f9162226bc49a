/*
 * Keeps a deferred app-init action pending for five minutes after schedule(). It releases the
 * action when that deadline passes, on cancel(), or at once when the screen turns off or the
 * user-present broadcast arrives. Deadlines sit in a map keyed by action id, and handleMessage,
 * running on the handler's looper, removes entries. Once the map empties it becomes null and the
 * screen receiver is unregistered, so the next schedule() registers it again. Public methods and
 * handleMessage all synchronize on the singleton.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowInsets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class DeferredActionManager implements Handler.Callback {

	private static final long DEFERRED_ACTION_MS_INTERVAL = 300000L;
	private static final int DEFERRED_ACTION_ID_APP_INIT = 2;
	private static final int DEFERRED_ACTION_MSG_RELEASE = 1;
	private static final int DEFERRED_ACTION_MSG_RELEASE_ALL = 2;

	private static DeferredActionManager instance = null;
	private final Context appContext;
	private final Handler handler;

	private Map<Integer, Long> deadlines = null;
	private Map<Integer, Set<ViewCallback>> callbacks = null;
	private BroadcastReceiver screenReceiver = null;

	private DeferredActionManager(Context context) {
		super();
		appContext = context.getApplicationContext();
		// Binds to the looper of the thread that first calls getInstance, so releases run on that
		// thread.
		handler = new Handler(this);
	}

	public static synchronized DeferredActionManager getInstance(Context context) {
		if (instance == null) {
			instance = new DeferredActionManager(context);
		}

		return instance;
	}

	@SuppressLint("UseSparseArrays")
	public final synchronized void schedule() {
		long deadline = SystemClock.elapsedRealtime() + DEFERRED_ACTION_MS_INTERVAL;

		if (deadlines == null) {
			deadlines = new HashMap<>(2);
		}

		deadlines.put(DEFERRED_ACTION_ID_APP_INIT, deadline);
		Message msg = handler.obtainMessage(DEFERRED_ACTION_MSG_RELEASE);
		msg.arg1 = DEFERRED_ACTION_ID_APP_INIT;
		// Rescheduling moves the deadline forward, and the earlier message then finds it unexpired
		// and does nothing. Example: schedule at t=0 and again at t=60000; the message at 300000
		// sees a deadline of 360000 and skips, so the second message does the release.
		handler.sendMessageDelayed(msg, DEFERRED_ACTION_MS_INTERVAL);

		if (screenReceiver == null) {
			screenReceiver = new ScreenReceiver();

			IntentFilter screenFilter = new IntentFilter();
			screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
			screenFilter.addAction(Intent.ACTION_USER_PRESENT);

			appContext.registerReceiver(screenReceiver, screenFilter);
		}
	}

	public final synchronized void cancel() {
		if (deadlines != null) {
			// Removing the deadline first makes the immediate message find none, which
			// handleMessage counts as passed, so release runs and may unregister the receiver.
			deadlines.remove(DEFERRED_ACTION_ID_APP_INIT);
		}

		Message msg = handler.obtainMessage(DEFERRED_ACTION_MSG_RELEASE);
		msg.arg1 = DEFERRED_ACTION_ID_APP_INIT;
		handler.sendMessage(msg);
	}

	public final synchronized boolean isScheduled() {
		if (deadlines != null) {
			Long deadline = deadlines.get(DEFERRED_ACTION_ID_APP_INIT);

			if (deadline != null && deadline > SystemClock.elapsedRealtime()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public final synchronized boolean handleMessage(Message msg) {
		boolean success = true;

		switch (msg.what) {
			case DEFERRED_ACTION_MSG_RELEASE:
				int id = msg.arg1;

				if (deadlines != null) {
					Long deadline = deadlines.get(id);
					boolean passed = deadline == null || deadline <= SystemClock.elapsedRealtime();

					if (passed) {
						release(id);
					}
				}

				break;
			case DEFERRED_ACTION_MSG_RELEASE_ALL:
				if (deadlines != null) {
					// The keys are copied because release() removes entries during the loop.
					Set<Integer> idSet = new HashSet<>(deadlines.keySet());

					for (Integer id2 : idSet) {
						release(id2);
					}
				}

				break;
			default:
				success = false;
				break;
		}

		return success;
	}

	private void release(int id) {
		if (deadlines != null) {
			deadlines.remove(id);

			if (deadlines.size() == 0) {
				// isScheduled and schedule test for a null map, and the receiver stays registered
				// until this point.
				deadlines = null;

				if (screenReceiver != null) {
					appContext.unregisterReceiver(screenReceiver);
					screenReceiver = null;
				}
			}
		}
	}

	final class ScreenReceiver extends BroadcastReceiver {

		private DeferredActionManager owner;

		private ScreenReceiver() {
			super();
			owner = DeferredActionManager.this;
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(Intent.ACTION_SCREEN_OFF) || action.equals(Intent.ACTION_USER_PRESENT)) {
				owner.handler.sendEmptyMessage(DEFERRED_ACTION_MSG_RELEASE_ALL);
			}
		}
	}

	public interface ViewCallback {
		WindowInsets apply(View view, WindowInsets viewInsets);
	}
}
