package app.core;

/**
 * Outcome of asynchronous work: a result or an exception, once complete.
 */
public abstract class Task<TResult> {
    public abstract boolean isComplete();

    public abstract TResult getResult();

    public abstract Exception getException();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
