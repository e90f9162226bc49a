package app.core;

/**
 * Outcome of a push registrar request.
 */
public interface RegistrationCallback {
    void onSuccess(Object result);

    void onError(Throwable error);
}
