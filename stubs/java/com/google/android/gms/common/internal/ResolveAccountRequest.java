// Stand-in for Play services' ResolveAccountRequest: a plain record with no contents; no Play services exist here.
package com.google.android.gms.common.internal;

import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class ResolveAccountRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ResolveAccountRequest> CREATOR = new Creator<>(ResolveAccountRequest::new, ResolveAccountRequest[]::new);
}
