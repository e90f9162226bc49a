// Stand-in for Play services' ConnectionResult: a plain record with no contents; no Play services exist here.
package com.google.android.gms.common;

import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class ConnectionResult extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ConnectionResult> CREATOR = new Creator<>(ConnectionResult::new, ConnectionResult[]::new);
}
