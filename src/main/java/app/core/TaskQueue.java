/*
 * Runs tasks one at a time on its own worker thread, which is created here but not started. run
 * takes tasks from a blocking queue, calls prepare, and then calls process and finish unless a
 * stop was asked for during prepare. The notifier shows scanning when work begins and is released
 * once the queue drains. cancel removes a matching queued task or stops the matching running one,
 * and cancelAll does both for everything. current and stopping are shared with cancelling threads
 * under the instance lock, and the subclass hooks onStop, prepare, process and finish are called
 * from both sides.
 */
package app.core;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class TaskQueue implements Runnable {
    private final UltralightNotifier callbacks;
    protected final InfectionStore reporter;
    protected final LinkedBlockingQueue<Task2> queue;
    private Task2 current = null;
    /**
     * Read and written only on the worker thread; true from the first task taken until the queue
     * is found empty.
     */
    private boolean busy;
    public final Thread worker;
    protected boolean stopping = false;

    protected abstract void finish(Task2 task2);

    protected abstract void onStop();

    protected abstract void prepare(Task2 task2);

    protected abstract void process(Task2 task2);

    public TaskQueue(UltralightNotifier notifier, String str, InfectionStore infectionStore) {
        this.callbacks = notifier;
        this.reporter = infectionStore;
        this.busy = false;
        this.queue = new LinkedBlockingQueue<>();
        this.worker = new Thread(this);
        this.worker.setName(str);
    }

    @Override
    public final void run() {
        while (true) {
            // Releases the notifier before the next take blocks, so it is released once per
            // stretch of work.
            if (this.busy && this.queue.size() == 0) {
                this.callbacks.release();
                this.busy = false;
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            this.worker.getId();
            Task2 next;
            try {
                // take blocks until a task arrives; an interrupt ends run and restores the
                // interrupt flag.
                next = this.queue.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            synchronized (this) {
                // Cleared for every task taken, so a stop affects only the task in flight.
                this.stopping = false;
                this.current = next;
            }
            if (!this.busy) {
                this.callbacks.showScanning();
                this.busy = true;
            }
            prepare(this.current);
            synchronized (this) {
                // A stop that arrived during prepare skips process, but finish is still called.
                if (this.stopping) {
                    finish(this.current);
                    this.current = null;
                    continue;
                }
            }
            process(this.current);
            finish(this.current);
            synchronized (this) {
                this.current = null;
            }
        }
    }

    protected final synchronized boolean getStopping() {
        return this.stopping;
    }

    /**
     * Only the first queued task with this id is cancelled. It is saved with 103 and the cancelled
     * state, and the running task is then left alone.
     */
    public final void cancel(long j) {
        this.worker.getId();
        boolean z = true;
        Iterator it = this.queue.iterator();
        while (it.hasNext()) {
            Task2 task2 = (Task2) it.next();
            if (task2.taskId == j) {
                it.remove();
                task2.resultCode = 103;
                task2.state = Task2.TaskState.cancelled;
                task2.completedAt = System.currentTimeMillis();
                this.reporter.saveTask(task2);
                z = false;
                break;
            }
        }
        if (!z) {
            return;
        }
        Task2 running = this.current;
        if (running == null) {
            return;
        }
        if (running == null || running.taskId != j) {
            return;
        }
        // The running task is stopped and saved; its state is not changed here.
        stopWorker();
        this.reporter.saveTask(running);
    }

    public final synchronized boolean isIdle() {
        // Idle only when nothing is queued and no task is between take and finish.
        return this.queue.peek() == null && this.current == null;
    }

    /**
     * stopWorker runs even when no task is running, so onStop is still called; stopping is cleared
     * again when the next task is taken.
     */
    public final void cancelAll() {
        Iterator it = this.queue.iterator();
        while (it.hasNext()) {
            Task2 task2 = (Task2) it.next();
            task2.resultCode = 103;
            task2.state = Task2.TaskState.cancelled;
            task2.completedAt = System.currentTimeMillis();
            this.reporter.saveTask(task2);
            it.remove();
        }
        this.queue.clear();
        stopWorker();
    }

    /**
     * stopping is set first so that a task still in prepare skips process. onStop runs next on the
     * caller's thread, and then the running task is cancelled and given 103.
     */
    private void stopWorker() {
        synchronized (this) {
            this.stopping = true;
        }
        onStop();
        Task2 running = this.current;
        if (running != null) {
            running.cancel();
            running.resultCode = 103;
        }
    }
}
