// Stand-in for Play services' OAuth Scope: a plain record with no contents; no Play services exist here.
package com.google.android.gms.common.api;

import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class Scope extends AbstractSafeParcelable {
    public static final Parcelable.Creator<Scope> CREATOR = new Creator<>(Scope::new, Scope[]::new);
}
