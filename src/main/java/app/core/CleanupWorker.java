/*
 * Removes or quarantines files the user has chosen, and clears stored infections whose files have
 * disappeared. queuePath wraps a directory in a CleanupJob with a fresh id and hands it to the
 * inherited queue. The queue's worker then calls prepare, process and finish on it. scheduleAt
 * arms a daemon Timer that queues the root path at a set time, and optionally again every day.
 * runFileAction runs on the caller's thread instead. All results reach the registered
 * ScanListeners through broadcast, which serialises callback rounds on the listener list.
 */
package app.core;

import android.database.Cursor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Removes or quarantines infected files for the scanner, and forgets stored infections whose
 * files are gone: under a path (queuePath, on the worker thread) or everywhere at a set time
 * (scheduleAt). Listeners hear step 3 for a file handled, step 4 for a file it may not touch,
 * then completion.
 */
final class CleanupWorker extends TaskQueue {
    private final RemoteCallbackList<ScanListener> listeners;
    private final Timer timer = new Timer("CleanupTimer", true);
    /**
     * Job counter, read and incremented under the timer's lock so that ids stay unique when the
     * timer thread and callers queue at once.
     */
    private long nextId;

    /** Forgets the stored infections under a path whose files no longer exist. */
    static final class CleanupJob extends Task2 {
        final String path;
        final boolean nested;
        /**
         * Read by process once per row, so a cancel stops the scan at the next row; rows already
         * collected are still removed.
         */
        boolean cancelled;

        CleanupJob(long id, String path, boolean nested) {
            super(id);
            this.path = path;
            this.nested = nested;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public int getType() {
            return 8;
        }
    }

    CleanupWorker(UltralightNotifier notifier, InfectionStore store, RemoteCallbackList<ScanListener> listeners) {
        super(notifier, "Cleanup", store);
        this.listeners = listeners;
    }

    void addListener(ScanListener listener) {
        listeners.register(listener);
    }

    void queuePath(String dir, boolean includeNestedDirectories, boolean quickScan) {
        long id;
        synchronized (timer) {
            // The first job gets id 1, then 2, and so on.
            id = ++nextId;
        }
        queue.add(new CleanupJob(id, dir, includeNestedDirectories));
    }

    /** Runs the cleanup of every stored infection at the given time, then daily if it repeats. */
    void scheduleAt(long time, boolean repeats) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                queuePath("/", true, false);
            }
        };
        // A time already in the past clamps to zero, so the first run starts at once instead of
        // failing on a negative delay.
        long delay = Math.max(0L, time - System.currentTimeMillis());
        if (repeats) {
            // Timer.schedule with a period is fixed-delay: each run is timed from the previous
            // one, so runs may drift later.
            timer.schedule(task, delay, 24L * 60 * 60 * 1000);
        } else {
            timer.schedule(task, delay);
        }
    }

    /** Deletes (or moves to the quarantine folder) each file; returns how many were handled. */
    synchronized int runFileAction(boolean quarantine, List<String> files) {
        int handled = 0;
        File quarantineDir = new File(ScannerService.getContext().getFilesDir(), "quarantine");
        for (String path : files) {
            File file = new File(path);
            // A file that no longer exists counts as handled. For quarantine, the folder is
            // created on first use, and the file must then be renamed into it. A rename that fails
            // leaves the file in place and reports step 4.
            boolean done = !file.exists() || (quarantine
                    ? (quarantineDir.isDirectory() || quarantineDir.mkdirs()) && file.renameTo(quarantineTarget(quarantineDir, file.getName()))
                    : file.delete());
            if (done) {
                // Only handled files lose their stored infection rows.
                reporter.deleteByPath(path);
                handled++;
            }
            broadcast(path, done ? 3 : 4);
        }
        // A single completion event follows the whole list, even when the list is empty.
        broadcast(null, 0);
        return handled;
    }

    /**
     * Picks a free name in the folder: if "a.apk" is taken it tries "1_a.apk", then "2_a.apk", and
     * so on.
     */
    private static File quarantineTarget(File dir, String name) {
        File target = new File(dir, name);
        for (int n = 1; target.exists(); n++) {
            target = new File(dir, n + "_" + name);
        }
        return target;
    }

    private void broadcast(String path, int step) {
        // RemoteCallbackList allows only one broadcast at a time, so rounds from runFileAction and
        // the worker's finish are serialised on the list.
        synchronized (listeners) {
            // Counts down from the item count minus one. A listener whose process died throws
            // RemoteException and is skipped, so the rest still hear the event.
            for (int i = listeners.beginBroadcast() - 1; i >= 0; i--) {
                try {
                    if (path == null) {
                        listeners.getBroadcastItem(i).onScanComplete();
                    } else {
                        listeners.getBroadcastItem(i).onScanEvent(path, step);
                    }
                } catch (RemoteException ignored) {
                }
            }
            listeners.finishBroadcast();
        }
    }

    @Override
    protected void prepare(Task2 task) {
        task.state = Task2.TaskState.running;
        task.startedAt = System.currentTimeMillis();
    }

    @Override
    protected void process(Task2 task) {
        CleanupJob job = (CleanupJob) task;
        List<String> gone = new ArrayList<>();
        // Expects the store to be a DatabaseManager. It reads every file path (c2) of the
        // infection table t2.
        Cursor cursor = ((DatabaseManager) reporter).db.queryRows("t2", new String[]{"c2"}, null, null, null);
        while (cursor != null && cursor.moveToNext() && !job.cancelled) {
            String path = cursor.getString(0);
            // Without nested, only direct children match: for job path "/sdcard", "/sdcard/a.apk"
            // has no '/' after index 8 and matches, while "/sdcard/d/b.apk" has one at index 9 and
            // is skipped.
            boolean under = path.startsWith(job.path) && (job.nested || path.indexOf('/', job.path.length() + 1) < 0);
            if (under && !new File(path).exists()) {
                gone.add(path);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // Deletes only after the cursor is closed, so rows are never removed while the cursor
        // still reads the table.
        for (String path : gone) {
            reporter.deleteByPath(path);
        }
    }

    @Override
    protected void finish(Task2 task) {
        task.state = Task2.TaskState.finished;
        task.completedAt = System.currentTimeMillis();
        // Each finished job sends one completion event to every listener.
        broadcast(null, 0);
    }

    @Override
    protected void onStop() {
    }
}
