/*
 * Base state of a queued task: an id, a state starting at queued, result code 0, timestamps, and a
 * RetryPolicy of its own; subclasses provide cancel and a type.
 */
package app.core;

public abstract class Task2 {
    public final long taskId;
    public int state;
    public int resultCode;
    public long startedAt = 0;
    public long completedAt = 0;
    RetryPolicy retry;
    boolean retriable;

    public static final class TaskState {
        /**
         * TaskQueue sets cancelled together with result code 103.
         */
        public static final int queued;
        public static final int running;
        public static final int finished;
        public static final int cancelled;

        static {
            queued = 1;
            running = 2;
            finished = 3;
            cancelled = 4;
        }
    }

    public Task2(long j) {
        this.taskId = j;
        this.state = TaskState.queued;
        this.resultCode = 0;
        this.retry = new RetryPolicy();
        this.retriable = false;
    }

    public Task2(long j, boolean z) {
        this(j);
        this.retriable = z;
    }

    public abstract void cancel();

    public abstract int getType();
}
