/*
 * Callback that receives the Task itself through onComplete.
 */
package app.core;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
