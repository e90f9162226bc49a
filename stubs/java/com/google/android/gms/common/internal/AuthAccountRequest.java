// Stand-in for Play services' AuthAccountRequest: a plain record with no contents; no Play services exist here.
package com.google.android.gms.common.internal;

import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class AuthAccountRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AuthAccountRequest> CREATOR = new Creator<>(AuthAccountRequest::new, AuthAccountRequest[]::new);
}
