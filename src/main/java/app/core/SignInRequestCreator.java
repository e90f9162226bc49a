/*
 * Rebuilds a SignInRequest from a Parcel: field 1 is read as an int and field 2 as a
 * ResolveAccountRequest, and other field ids are skipped. Fields may arrive in any order, and a
 * missing field leaves 0 or null for the constructor call.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ResolveAccountRequest;
import com.google.android.gms.signin.internal.SignInRequest;

public final class SignInRequestCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        return new SignInRequest[i];
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelFieldReader.validateObjectHeader(parcel);
        int i = 0;
        ResolveAccountRequest resolveAccountRequest = null;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // The low 16 bits of each header choose the field, so a header of 65537 selects field
            // 1.
            switch (65535 & readInt) {
                case 1:
                    ParcelFieldReader.checkSize(parcel, readInt, 4);
                    i = parcel.readInt();
                    break;
                case 2:
                    resolveAccountRequest = ParcelFieldReader.createParcelable(parcel, readInt, ResolveAccountRequest.CREATOR);
                    break;
                default:
                    ParcelFieldReader.skipField(parcel, readInt);
                    break;
            }
        }
        ParcelFieldReader.ensureAtEnd(parcel, end);
        return new SignInRequest(i, resolveAccountRequest);
    }
}
