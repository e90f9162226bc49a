/*
 * Lets a producer finish the one TaskImpl it holds, which getTask hands to consumers. Each setter
 * forwards straight to that same task.
 */
package app.core;

public final class TaskCompletionSource<TResult> {
    public final TaskImpl<TResult> source = new TaskImpl<>();

    public TaskCompletionSource() {
    }

    public final Task<TResult> getTask() {
        return source;
    }

    public final void setException(Exception exception) {
        source.setException(exception);
    }

    /**
     * Returns whatever boolean TaskImpl reports for this attempt.
     */
    public final boolean trySetException(Exception exception) {
        return source.trySetException(exception);
    }

    public final void setResult(TResult result) {
        source.setResult(result);
    }

    public final boolean trySetResult(TResult result) {
        return source.trySetResult(result);
    }
}
