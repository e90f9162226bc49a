/*
 * Combines failure, success and result callbacks with a finish notification.
 */
package app.core;

public interface SignInListener extends ExceptionListener, SuccessListener, ApiSpec.Options.Optional, ResultListener {
    void onSignInFinished();
}
