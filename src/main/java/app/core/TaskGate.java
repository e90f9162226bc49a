/*
 * Contract for deciding whether a task may run and for notifying a callback about it.
 */
package app.core;

import com.telteno.activitymonitor.TaskInfo;

public interface TaskGate {

	public void notifyListener(final InterceptionCallback listener, final TaskInfo task);
    
    public TaskInfo getPendingTask(boolean inForeground);

    public boolean isAllowed(TaskInfo task);
    
}
