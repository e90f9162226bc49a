// Stand-in for Play services' RecordConsentRequest: version, account, scopes and server client id, parcelled as app.core.RecordConsentRequestCreator reads them.
package com.google.android.gms.signin.internal;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import app.core.RecordConsentRequestCreator;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class RecordConsentRequest extends AbstractSafeParcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<RecordConsentRequest> CREATOR = new RecordConsentRequestCreator();

    public final int version;
    public final Account account;
    public final Scope[] scopes;
    public final String serverClientId;

    public RecordConsentRequest(int version, Account account, Scope[] scopes, String serverClientId) {
        this.version = version;
        this.account = account;
        this.scopes = scopes;
        this.serverClientId = serverClientId;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, version);
        SafeParcelWriter.writeParcelable(out, 2, account, flags);
        SafeParcelWriter.writeTypedArray(out, 3, scopes, flags);
        SafeParcelWriter.writeString(out, 4, serverClientId);
        SafeParcelWriter.finishObjectHeader(out, start);
    }
}
