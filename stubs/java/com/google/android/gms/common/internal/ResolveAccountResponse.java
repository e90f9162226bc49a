// Stand-in for Play services' ResolveAccountResponse: a plain record with no contents; no Play services exist here.
package com.google.android.gms.common.internal;

import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class ResolveAccountResponse extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ResolveAccountResponse> CREATOR = new Creator<>(ResolveAccountResponse::new, ResolveAccountResponse[]::new);
}
