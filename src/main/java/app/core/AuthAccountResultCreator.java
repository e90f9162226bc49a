/*
 * Rebuilds an AuthAccountResult from a Parcel by reading tagged fields until it reaches the end
 * position returned by the header check. Field 1 fills the version, field 2 the connection result
 * code and field 3 a resolution Intent. Unknown ids are skipped, so any field missing from the
 * parcel keeps its default of 0 or null. newArray supplies typed arrays of the same class.
 */
package app.core;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.signin.internal.AuthAccountResult;

public final class AuthAccountResultCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        return new AuthAccountResult[i];
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelFieldReader.validateObjectHeader(parcel);
        int version = 0;
        int connectionResultCode = 0;
        Intent resolutionIntent = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // Only the low 16 bits of the header pick the field, so a header of 65538 selects
            // field 2. A repeated id overwrites the earlier value.
            switch (65535 & header) {
                case 1:
                    ParcelFieldReader.checkSize(parcel, header, 4);
                    version = parcel.readInt();
                    break;
                case 2:
                    ParcelFieldReader.checkSize(parcel, header, 4);
                    connectionResultCode = parcel.readInt();
                    break;
                case 3:
                    resolutionIntent = ParcelFieldReader.createParcelable(parcel, header, Intent.CREATOR);
                    break;
                default:
                    ParcelFieldReader.skipField(parcel, header);
                    break;
            }
        }
        ParcelFieldReader.ensureAtEnd(parcel, end);
        return new AuthAccountResult(version, connectionResultCode, resolutionIntent);
    }
}
