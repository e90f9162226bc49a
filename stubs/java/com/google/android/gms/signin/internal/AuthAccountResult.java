// Stand-in for Play services' AuthAccountResult: version, connection result code and resolution intent, parcelled as app.core.AuthAccountResultCreator reads them.
package com.google.android.gms.signin.internal;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.core.AuthAccountResultCreator;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class AuthAccountResult extends AbstractSafeParcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<AuthAccountResult> CREATOR = new AuthAccountResultCreator();

    public final int version;
    public final int connectionResultCode;
    public final Intent resolutionIntent;

    public AuthAccountResult(int version, int connectionResultCode, Intent resolutionIntent) {
        this.version = version;
        this.connectionResultCode = connectionResultCode;
        this.resolutionIntent = resolutionIntent;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, version);
        SafeParcelWriter.writeInt(out, 2, connectionResultCode);
        SafeParcelWriter.writeParcelable(out, 3, resolutionIntent, flags);
        SafeParcelWriter.finishObjectHeader(out, start);
    }
}
