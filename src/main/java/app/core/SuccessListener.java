/*
 * Callback that receives the result of a successful operation.
 */
package app.core;

public interface SuccessListener<TResult> {
    void onSuccess(TResult result);
}
