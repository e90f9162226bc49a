/*
 * A one-shot outcome holder guarded by its own monitor. A trySet call flips complete exactly once
 * and stores either a result or an exception; setResult and setException throw instead of
 * returning false. Listeners added before completion are queued and run by the completing thread.
 * Those added after completion run at once on the caller's thread.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The Task that a TaskCompletionSource completes; listeners run once, when the outcome is set.
 */
final class TaskImpl<TResult> extends Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();

    @Override
    public synchronized boolean isComplete() {
        return complete;
    }

    @Override
    public synchronized TResult getResult() {
        return result;
    }

    @Override
    public synchronized Exception getException() {
        return exception;
    }

    @Override
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // The check and the add share the lock, so a listener is either queued before completion
        // or sees complete as true; it is never lost.
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        // This runs outside the lock, on the calling thread.
        listener.onComplete(this);
        return this;
    }

    public void setException(Exception e) {
        if (!trySetException(e)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public boolean trySetException(Exception e) {
        synchronized (this) {
            // The first outcome wins; later calls change nothing.
            if (complete) {
                return false;
            }
            complete = true;
            exception = e;
        }
        // Listeners run without holding the monitor.
        notifyListeners();
        return true;
    }

    public void setResult(TResult value) {
        if (!trySetResult(value)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public boolean trySetResult(TResult value) {
        synchronized (this) {
            if (complete) {
                return false;
            }
            complete = true;
            result = value;
        }
        notifyListeners();
        return true;
    }

    private void notifyListeners() {
        // Once complete is set, nothing is added to the list any more, so it is only read here.
        for (OnCompleteListener<TResult> listener : listeners) {
            listener.onComplete(this);
        }
        listeners.clear();
    }
}
