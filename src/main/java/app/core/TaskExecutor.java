package app.core;

/**
 * Runs work on a disk-I/O thread or on the main thread.
 */
public abstract class TaskExecutor {
    public abstract void executeOnDiskIO(Runnable runnable);

    public abstract void postToMainThread(Runnable runnable);

    public abstract boolean isMainThread();
}
