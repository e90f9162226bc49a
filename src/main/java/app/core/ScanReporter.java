package app.core;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.telteno.ufo.Infection;

/**
 * Hands a scan task's events to the registered status callbacks and its infections to the store.
 * Scan types as the callbacks know them: 7 app install (job type 1), 5 on demand (3), 2 boot (7),
 * 1 regular (2), 6 other.
 */
final class ScanReporter {
    private final RemoteCallbackList<ScanStatusCallback> callbacks;
    private final InfectionStore store;
    /** Keeps the time of each completed scan. */
    final History history = new History();

    final class History {
        void record(Task2 job) {
            ScannerService.markScanTime();
        }
    }

    ScanReporter(RemoteCallbackList<ScanStatusCallback> callbacks, InfectionStore store) {
        this.callbacks = callbacks;
        this.store = store;
    }

    static int scanType(ScanJob job) {
        switch (job.getType()) {
            case 1: return 7;
            case 3: return 5;
            case 7: return 2;
            case 2: return 1;
            default: return 6;
        }
    }

    /** An error code for the job. */
    void report(ScanJob job, int code) {
        job.resultCode = code;
    }

    /** The result of the job's current file. */
    void report(ScannerService.ScanResult result, ScanJob job) {
        broadcast(3, job, result.code, null);
    }

    /** An infection found by the job: stored, then announced. */
    void report(Infection infection, ScanJob job) {
        store.insertInfection(infection, job.taskId);
        broadcast(4, job, 0, infection);
    }

    /** Events: 1 job started, 2 job finished (its final state saved, whatever its result), 3 file started, 6 entries counted. */
    void dispatch(int event, ScanJob job, int value) {
        if (event == 2) {
            store.saveTask(job);
        }
        broadcast(event, job, value, null);
    }

    private void broadcast(int event, ScanJob job, int value, Infection infection) {
        synchronized (callbacks) {
            for (int i = callbacks.beginBroadcast() - 1; i >= 0; i--) {
                ScanStatusCallback cb = callbacks.getBroadcastItem(i);
                try {
                    if (event == 1) {
                        cb.onStateChanged(scanType(job), job.taskId);
                    } else if (event == 2) {
                        cb.onProgress(scanType(job), 2, job.completedAt);
                        cb.onCompleted(job.resultCode, job.taskId);
                    } else if (event == 3 && value == 0) {
                        cb.onFileStarted(job.currentPath, job.taskId);
                    } else if (event == 3) {
                        cb.onFileScanned(job.currentPath, value, job.taskId);
                    } else if (event == 4) {
                        cb.onInfection(infection, scanType(job));
                    } else if (event == 6) {
                        cb.onProgress(scanType(job), 1, job.entryCount);
                    }
                } catch (RemoteException ignored) {
                }
            }
            callbacks.finishBroadcast();
        }
    }
}
