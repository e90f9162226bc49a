// Stand-in for Play services' GoogleSignInAccount: a plain record with no contents; no Play services exist here.
package com.google.android.gms.auth.api.signin;

import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class GoogleSignInAccount extends AbstractSafeParcelable {
    public static final Parcelable.Creator<GoogleSignInAccount> CREATOR = new Creator<>(GoogleSignInAccount::new, GoogleSignInAccount[]::new);
}
