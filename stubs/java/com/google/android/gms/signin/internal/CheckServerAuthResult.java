// Stand-in for Play services' CheckServerAuthResult: a plain record with no contents; no Play services exist here.
package com.google.android.gms.signin.internal;

import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class CheckServerAuthResult extends AbstractSafeParcelable {
    public static final Parcelable.Creator<CheckServerAuthResult> CREATOR = new Creator<>(CheckServerAuthResult::new, CheckServerAuthResult[]::new);
}
