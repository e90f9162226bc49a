// Stand-in for Play services' call Status: a plain record with no contents; no Play services exist here.
package com.google.android.gms.common.api;

import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class Status extends AbstractSafeParcelable {
    public static final Parcelable.Creator<Status> CREATOR = new Creator<>(Status::new, Status[]::new);
}
