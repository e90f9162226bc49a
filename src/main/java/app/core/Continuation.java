/*
 * Maps a finished Task of one result type to a value of another type.
 */
package app.core;

public interface Continuation<TResult, TContinuationResult> {
    TContinuationResult then(Task<TResult> task);
}
