/*
 * Implements TaskGate by passing isAllowed straight to the subclass's shouldAllow and leaving
 * getPendingTask to the subclass. Every gate shares notifyListener.
 */
package app.core;

import android.content.Context;
import android.os.RemoteException;

import com.telteno.activitymonitor.TaskInfo;

/**
 * Base of an interception gate: isAllowed asks the subclass's rules.
 */
public abstract class ActivityMonitorBase implements TaskGate {
    protected final Context context;

    protected ActivityMonitorBase(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAllowed(TaskInfo task) {
        return shouldAllow(task);
    }

    protected abstract boolean shouldAllow(TaskInfo task);

    @Override
    public abstract TaskInfo getPendingTask(boolean inForeground);

    @Override
    public void notifyListener(InterceptionCallback listener, TaskInfo task) {
        // A null listener is skipped, and a RemoteException from the callback is swallowed, so
        // neither reaches the caller.
        if (listener != null) {
            try {
                listener.onIntercepted(task);
            } catch (RemoteException e) {
            }
        }
    }
}
