package app.core;

/*
 * Stand-in for Play services' Task (under the name the app's code uses), as the SMS retriever
 * stand-in hands it out: it is complete when returned and calls each listener added at once.
 */
public final class PendingTask<T> {
    private final T result;
    private final Exception failure;

    PendingTask(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public PendingTask<T> addSuccessListener(SuccessListener<? super T> listener) {
        if (failure == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public PendingTask<T> addFailureListener(ExceptionListener listener) {
        if (failure != null) {
            listener.onFailure(failure);
        }
        return this;
    }
}
