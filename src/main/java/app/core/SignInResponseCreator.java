/*
 * Rebuilds a SignInResponse from a Parcel: field 1 is an int, field 2 a ConnectionResult and field
 * 3 a ResolveAccountResponse, each read through the creator of its type. The loop stops at the end
 * position from the header check and skips ids it does not handle, so extra fields do not disturb
 * the known ones. Absent fields stay 0 or null.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.ResolveAccountResponse;
import com.google.android.gms.signin.internal.SignInResponse;

public final class SignInResponseCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        return new SignInResponse[i];
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelFieldReader.validateObjectHeader(parcel);
        int i = 0;
        ConnectionResult connectionResult = null;
        ResolveAccountResponse resolveAccountResponse = null;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // A field id seen twice keeps only its last value, because each case simply reassigns
            // its variable.
            switch (65535 & readInt) {
                case 1:
                    ParcelFieldReader.checkSize(parcel, readInt, 4);
                    i = parcel.readInt();
                    break;
                case 2:
                    connectionResult = ParcelFieldReader.createParcelable(parcel, readInt, ConnectionResult.CREATOR);
                    break;
                case 3:
                    resolveAccountResponse = ParcelFieldReader.createParcelable(parcel, readInt, ResolveAccountResponse.CREATOR);
                    break;
                default:
                    ParcelFieldReader.skipField(parcel, readInt);
                    break;
            }
        }
        // Called with the loop's end bound once every field up to it has been consumed.
        ParcelFieldReader.ensureAtEnd(parcel, end);
        return new SignInResponse(i, connectionResult, resolveAccountResponse);
    }
}
