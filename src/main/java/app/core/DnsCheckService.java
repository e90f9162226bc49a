/*
 * Runs DNS checks as queued tasks and reports their progress to remote callbacks. stopWorker
 * queues a ProcessScan with the next ID from counter and clears the stopping flag. prepare marks a
 * task running and broadcasts its start. process asks the UrlVerdictChecker for a verdict unless
 * the service is stopping or roaming is disallowed, and finish broadcasts that verdict as a number
 * before marking the task finished. The stopping flag and config are handled under this object's
 * lock, while broadcasts lock callbacks2.
 */
package app.core;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.concurrent.atomic.AtomicLong;

import app.core.Task2.TaskState;

/**
 * Main loop for lookup queue processing.
 */
public final class DnsCheckService extends TaskQueue {

    /** Registered remote callbacks. */
    private final RemoteCallbackList<ScanCallback>
            callbacks2;

    /** Task counter. */
    private AtomicLong counter;

    /** Query builder, reset when the service stops. */
    private ScanQueryBuilder config;

    /** DNS queries strategy. */
    private UrlVerdictChecker analyzer;

    /**
     * Constructor.
     * @param notif Notification.
     * @param store InfectionStore.
     * @param callbacks Remote callbacks.
     */
    public DnsCheckService(final UltralightNotifier notif, final InfectionStore store,
                           final RemoteCallbackList<ScanCallback> callbacks) {
        // Takes the query builder from IoUtils.config and creates new stats and result objects for
        // the checker built in the private constructor.
        this(notif,
             store,
             callbacks,
             IoUtils.config.get(),
             new LookupStats(),
             new DnsResult());
    }

    /**
     * Constructor.
     * @param notif Notification.
     * @param store InfectionStore.
     * @param callbacks Remote callbacks.
     * @param config ScanQueryBuilder instance.
     * @param stats LookupStats instance.
     * @param results DnsResult instance.
     */
    private DnsCheckService(final UltralightNotifier notif, final InfectionStore store,
                            final RemoteCallbackList<ScanCallback> callbacks,
                            final ScanQueryBuilder config,
                            final LookupStats stats, final DnsResult results) {
        super(notif, "DNSChecker", store);
        callbacks2 = callbacks;
        counter = new AtomicLong(0);
        this.config = config;
        // The checker shares this config, so a reset in onStop affects the builder it uses.
        analyzer = new UrlVerdictChecker(config, stats, results);
    }

    /**
     * Queues a new check and returns its task ID.
     */
    public long stopWorker() {
        // getAndIncrement hands out IDs 0, 1, 2 and so on, unique even under concurrent calls.
        final Task2 job = new ProcessScan(counter.getAndIncrement());
        queue.add(job);
        // Clears the flag under the lock that process reads it with, so a check queued after a
        // stop is not rejected with code 103.
        synchronized (this) { stopping = false; }
        return job.taskId;
    }

    @Override
    public void prepare(final Task2 job) {
        job.state = TaskState.running;
        job.startedAt = System.currentTimeMillis();
        synchronized (callbacks2) {
            // RemoteCallbackList allows one broadcast at a time, hence the lock; each
            // beginBroadcast is paired with finishBroadcast below.
            int count = callbacks2.beginBroadcast();
            while (count > 0) {
                --count;
                final ScanCallback cb = callbacks2.getBroadcastItem(count);
                try {
                    // A RemoteException from one callback is dropped so the remaining callbacks
                    // are still told.
                    cb.onTaskStarted(job.taskId);
                }  catch (final RemoteException e) { /* Ignored. */ }
            }
            callbacks2.finishBroadcast();
        } // endsync
    }

    @Override
    public void finish(final Task2 ijob) {
        final ProcessScan job = (ProcessScan) ijob;
        synchronized (callbacks2) {
            int count = callbacks2.beginBroadcast();
            while (count > 0) {
                --count;
                final ScanCallback cb = callbacks2.getBroadcastItem(count);
                try {
                    int status;
                    // Maps the verdict to the same numbers as the Verdict codes, e.g. HIJACKED
                    // gives 3; UNKNOWN gives 0.
                    switch (job.status) {
                        case GOOD:
                            status = 1;
                            break;
                        case UNCERTAIN:
                            status = 2;
                            break;
                        case HIJACKED:
                            status = 3;
                            break;
                        case UNKNOWN: // Fall-through.
                        default:
                            status = 0;
                    }
                    cb.onResult(status, job.resultCode, job.taskId);
                } catch (final RemoteException ignored) { /* Ignored. */ }
            }
            callbacks2.finishBroadcast();
        } // endsync
        // The task is marked finished only after every callback has been told.
        ijob.state = TaskState.finished;
        ijob.completedAt = System.currentTimeMillis();
    }

    @Override
    public void process(final Task2 ijob) {
        final ProcessScan job = (ProcessScan) ijob;
        final NetworkState net = NetworkState.getInstance();
        DnsResult.Verdict gv = DnsResult.Verdict.UNKNOWN;
        synchronized (this) {
            // A stopping service or an already finished task ends with code 103 and no verdict.
            if (getStopping() || job.state == TaskState.finished) {
                job.resultCode = 103;
                return;
            }
        }
        // When roaming is not allowed the checker is skipped, resultCode becomes 104 and the
        // verdict stays UNKNOWN, so "dc: 0" is logged.
        final boolean allowed = net.isRoamingAllowed(ScannerService.getContext());
        if (allowed) {
            if (gv == DnsResult.Verdict.UNKNOWN) {
                gv = analyzer.checkUrl(job);
                job.status = gv;
            }
        } else {
            job.resultCode = 104;
        }
        final String res;
        switch (gv) {
            case GOOD:
                res = "dc: 1";
                break;
            case UNCERTAIN:
                res = "dc: 2";
                break;
            case HIJACKED:
                res = "dc: 3";
                break;
            case UNKNOWN: // Fall-through.
            default:
                res = "dc: 0";
        }
        if (res != null) { Log2.debug("Ultralight", res); }
    }

    @Override
    public void onStop() {
        synchronized (this) {
            // Resets, under the lock, the builder shared with the checker.
            if (config != null) { config.reset(); }
        }
    }
}
