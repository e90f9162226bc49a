/*
 * Keeps counts of threat and suspicious rows from the app's scan content provider "infections"
 * table, and feeds a queue of paths one at a time to FeatureGate.requestScan. A dedicated
 * HandlerThread serialises both jobs. The constructor registers an observer on that thread and
 * posts an initial count, and every provider change posts another. ScanServiceConnection fills
 * pendingPaths under the shared static lock. Each MSG_CHECK_ACCESS takes the head of the queue,
 * and onPendingResult posts the next one on RESULT_OK or drops the queue otherwise.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;

import java.util.List;

public final class InfectionStatusMonitor implements Handler.Callback, FeatureGate.ResultListener {
	
	private static final int MSG_CHECK_INFECTION = 0x08;
	/**
	 * Public so ScanServiceConnection can post it to this monitor's handler after filling
	 * pendingPaths.
	 */
	public static final int MSG_CHECK_ACCESS = 0x09;
	/**
	 * Guards pendingPaths, which is written from the scan connection's thread and consumed on this
	 * monitor's handler thread.
	 */
	static Object lock = new Object();
	
	/**
	 * Written only on the handler thread and volatile so other threads read the latest count.
	 */
	public volatile int infectedCount = 0;
	public volatile int suspiciousCount = 0;
	
	private final HandlerThread thread = new HandlerThread("infectionHandler");
	Handler handler = null;
	List<String> pendingPaths;
	private InfectionObserver observer = null;
	private Uri infectionsUri = null;
	
	public InfectionStatusMonitor() {
		final Context context = MobileSecurityApplication.getAppContext();
		Uri.Builder builder = new Uri.Builder();
		
		builder.scheme("content").authority
			(context.getPackageName() + ".ScanContentProvider").appendPath("infections");
		infectionsUri = builder.build();
		
		thread.start();
		handler = new Handler(thread.getLooper(), this);
	
		// The observer is given the same handler, so its onChange runs on the handler thread,
		// which in turn only posts a count message.
		observer = new InfectionObserver(handler);
		context.getContentResolver().registerContentObserver(infectionsUri, true, observer);
		
		// Fills the counts once at startup, before any provider change has been observed.
		handler.sendEmptyMessage(MSG_CHECK_INFECTION);
	}
	
	final class InfectionObserver extends ContentObserver {
		private InfectionStatusMonitor owner = InfectionStatusMonitor.this;

		InfectionObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			owner.handler.sendEmptyMessage(MSG_CHECK_INFECTION);
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_CHECK_INFECTION:
			final Context context = MobileSecurityApplication.getAppContext();
			String[] projection = new String[]{ "c5" };
			String selection = "c6 = ?";
			// Only rows whose c6 is 0 are read. A c5 of 1 counts as a threat, 2 as suspicious, and
			// any other value is ignored. For example, rows with c5 values 1, 1, 2 and 3 give
			// infectedCount 2 and suspiciousCount 1.
			String[] arguments = new String[]{ Integer.toString(0) };
			Cursor cursor = context.getContentResolver().query(infectionsUri, projection, selection, arguments, null);
			int threats = 0;
			int suspicious = 0;
			
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						int type = cursor.getInt(0);
						
						if (type == 1) {
							++threats;
						} else if (type == 2) {
							++suspicious;
						}
						cursor.moveToNext();
					}
				} else {
					// An empty result also clears INFECTION_STATUS; a null cursor leaves both
					// counts and the setting unchanged.
					ApplicationSettings.getInstance().putBoolean(Key.INFECTION_STATUS, false);
				}
				
				infectedCount = threats;
				suspiciousCount = suspicious;
			}

			if (cursor != null) {
				cursor.close();
			}
			
			break;
		case MSG_CHECK_ACCESS:
			String path = null;
			synchronized (lock) {
				// Takes the head path. Once the queue is empty the list is nulled, so a new batch
				// starts from a fresh list. The scan is requested with this monitor as the
				// listener, and its result drives the next step.
				if (pendingPaths != null && pendingPaths.size() > 0) {
					path = pendingPaths.remove(0);
				}
				
				if (path != null) {
					FeatureGate.requestScan(MobileSecurityApplication.getAppContext(), path, this);
				} else {
					pendingPaths = null;
				}
			}
			break;

		default:
			return false;
		}
		
		return true;
	}

	@Override
	public void onPendingResult(int resultCode) {
		if (resultCode == Activity.RESULT_OK) {
			// Removing first keeps at most one MSG_CHECK_ACCESS queued, so paths are consumed
			// strictly one per successful result.
			handler.removeMessages(MSG_CHECK_ACCESS);
			handler.sendEmptyMessage(MSG_CHECK_ACCESS);
		} else {
			synchronized(lock) {
				// Any result other than RESULT_OK abandons the remaining paths.
				pendingPaths = null;
			}
		}
	}
}
