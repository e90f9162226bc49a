/*
 * Holds two shared executors, one of which runs work on the main thread. Instances also store a
 * minimum size, a maximum size and a keep-alive time in seconds, all taken from the constructor.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class TaskExecutors {
    public static final Executor mainThreadExecutor = new MainThreadExecutor();
    public static final Executor backgroundExecutor = new DefaultExecutor();
    private int minSize = 0;
    public int maxSize = 0;
    public int keepAliveSeconds = 0;

    public TaskExecutors(int size1, int size2, int keepAliveSecs) {
        minSize = size1;
        maxSize = size2;
        keepAliveSeconds = keepAliveSecs;
    }

    /**
     * Posts each command to a Handler bound to the main Looper, so commands run on the main thread
     * in the order they were posted.
     */
    static final class MainThreadExecutor implements Executor {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        public MainThreadExecutor() {
        }

        @Override // java.util.concurrent.Executor
        public final void execute(Runnable command) {
            mainHandler.post(command);
        }
    }
}
