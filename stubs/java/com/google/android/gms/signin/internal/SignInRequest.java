// Stand-in for Play services' SignInRequest: version and account request, parcelled as app.core.SignInRequestCreator reads them.
package com.google.android.gms.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.SignInRequestCreator;

import com.google.android.gms.common.internal.ResolveAccountRequest;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SignInRequest extends AbstractSafeParcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<SignInRequest> CREATOR = new SignInRequestCreator();

    public final int version;
    public final ResolveAccountRequest resolveAccountRequest;

    public SignInRequest(int version, ResolveAccountRequest resolveAccountRequest) {
        this.version = version;
        this.resolveAccountRequest = resolveAccountRequest;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, version);
        SafeParcelWriter.writeParcelable(out, 2, resolveAccountRequest, flags);
        SafeParcelWriter.finishObjectHeader(out, start);
    }
}
