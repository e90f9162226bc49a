/*
 * Receives sign-in callbacks and discards them. Every callback method is empty, so the Stub still
 * unpacks an incoming transaction for a handled code and still answers it with the no-exception
 * marker.
 */
package app.core;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.AuthAccountResult;
import com.google.android.gms.signin.internal.SignInResponse;

/**
 * The class is not final, so a subclass can override only the callbacks it needs.
 */
public class NoOpSignInCallbacks extends SignInCallbacks.Stub {
    @Override // app.core.SignInCallbacks
    public void onResolveAccount(ConnectionResult connectionResult, AuthAccountResult authAccountResult) {
    }

    @Override // app.core.SignInCallbacks
    public void onRevokeAccess(Status status) {
    }

    @Override // app.core.SignInCallbacks
    public void onSignInComplete(Status status, GoogleSignInAccount googleSignInAccount) {
    }

    @Override // app.core.SignInCallbacks
    public void onSignInResponse(SignInResponse signInResponse) {
    }

    @Override // app.core.SignInCallbacks
    public void onSignOut(Status status) {
    }
}
