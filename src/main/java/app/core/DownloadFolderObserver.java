/*
 * Watches the shared media store for any change and, after each one, compares the public Downloads
 * directory against a remembered map of path to last-modified time, asking the anti-virus
 * connection to scan each entry that is new or whose time changed. setWatching registers the
 * singleton as observer and submits run to a single-thread scheduled executor to record the
 * baseline map. Each onChange then schedules a comparison pass on that same executor, so passes
 * run one at a time after the baseline. Turning watching off unregisters the observer and shuts
 * the executor down, after which onChange returns at once.
 */
package app.core;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class DownloadFolderObserver extends ContentObserver implements Runnable {
	
	/**
	 * Created lazily by getInstance, which holds the class lock so only one instance is built.
	 */
	private static DownloadFolderObserver instance = null;
	private final Context context = MobileSecurityApplication.getAppContext();
	
	/**
	 * The most recently scheduled comparison pass, kept so that a newer change can cancel it if it
	 * has not finished.
	 */
	private ScheduledFuture<?> pendingScan;
	private ScheduledExecutorService executor;
	/**
	 * Holds the path and modification time of every file from the last listing; each pass builds a
	 * new map and swaps it in.
	 */
	Map<String, Long> lastModifiedTimes;
	
	public synchronized static DownloadFolderObserver getInstance() {
		if (instance == null) {
			instance = new DownloadFolderObserver();
		}
		
		return instance;
	}
	
	private DownloadFolderObserver() {
		// With no Handler, onChange is called directly rather than posted to a looper, which is
		// why onChange is synchronized.
		super(null);
	}
	
	public void setWatching(boolean watch) {
		synchronized (this) {
			if (watch) {
				// notifyForDescendants is true, so a change to any item under the external files
				// URI fires onChange.
				Uri uri = MediaStore.Files.getContentUri("external");
				context.getContentResolver().registerContentObserver(uri, true, this);

				if (executor == null) {
					executor = Executors.newSingleThreadScheduledExecutor();
				}
				
				// Records the baseline before any comparison pass, so files already present are
				// not scanned.
				executor.submit(this);
			} else {
				context.getContentResolver().unregisterContentObserver(this);
				
				if (executor != null) {
					// shutdownNow drops queued passes; nulling the field makes onChange a no-op
					// and lets a later setWatching(true) create a fresh executor.
					executor.shutdownNow();
					executor = null;
				}
			}
		}
	}
	
	@Override
	public synchronized void onChange(boolean selfChange) {
		super.onChange(selfChange);
		
		if (executor == null) {
			return;
		}
		
		long delay = 0L;
		
		// Debounces bursts of changes. The first change schedules a pass at 0 ms. A second change
		// before that pass is done cancels it, without interrupting one already running, and
		// schedules a new pass at 1000 ms. A third change within that second restarts the 1000 ms
		// wait.
		if (pendingScan != null && !pendingScan.isDone()) {
			pendingScan.cancel(false);
			delay = 1000L;
		}
		
		pendingScan = executor.schedule(new Runnable() {
			@Override
			public void run() {
				File[] files = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
					.listFiles();
				// listFiles returns null if the directory is missing or unreadable; the old map is
				// then kept.
				if (files == null) {
					return;
				}
				Map<String, Long> lastModified = new HashMap<String, Long>();
				
				for (File file : files) {
					String path = file.getAbsolutePath();
					if (!lastModifiedTimes.containsKey(path) ||
						lastModifiedTimes.get(path) != file.lastModified()) {
						ScanServiceConnection serviceConnection = 
								ProtectionManager.getInstance().antiVirus;
						
						if (serviceConnection != null) {
							// The boolean result is ignored; the call only queues a directory scan
							// on the service.
							serviceConnection.isPathClean(path);
						}
					}
					
					// Every listed file is recorded, scanned or not, and files no longer listed
					// drop out because the map is rebuilt.
					lastModified.put(path, file.lastModified());
				}
				
				lastModifiedTimes = lastModified;
			}
		}, delay, TimeUnit.MILLISECONDS);
	}
	
	@Override
	public void onChange(boolean selfChange, Uri uri) {
		onChange(selfChange);
	}

	@Override
	public void run() {
		File[] files = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
			.listFiles();
		
		// The map is reset before the null check so later passes always find a non-null map, even
		// if this listing fails.
		lastModifiedTimes = new HashMap<String, Long>();
		if (files == null) {
			return;
		}
		
		for (File file : files) {
			lastModifiedTimes.put(file.getAbsolutePath(), file.lastModified());
		}
	}
}
