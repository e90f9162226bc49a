/*
 * Rebuilds a RecordConsentRequest from a Parcel with a tagged-field loop: field 1 is an int, field
 * 2 an Account, field 3 a Scope array and field 4 a String. Fields may come in any order. Ids the
 * switch does not handle are skipped, and absent fields reach the constructor as 0 or null.
 */
package app.core;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.signin.internal.RecordConsentRequest;

public final class RecordConsentRequestCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        return new RecordConsentRequest[i];
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelFieldReader.validateObjectHeader(parcel);
        int i = 0;
        Account account = null;
        Scope[] scopeArr = null;
        String str = null;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // The low 16 bits choose the field, so a header of 65540 selects field 4. A duplicate
            // id keeps its last value.
            switch (65535 & readInt) {
                case 1:
                    ParcelFieldReader.checkSize(parcel, readInt, 4);
                    i = parcel.readInt();
                    break;
                case 2:
                    account = ParcelFieldReader.createParcelable(parcel, readInt, Account.CREATOR);
                    break;
                case 3:
                    scopeArr = ParcelFieldReader.createTypedArray(parcel, readInt, Scope.CREATOR);
                    break;
                case 4:
                    str = ParcelFieldReader.createString(parcel, readInt);
                    break;
                default:
                    ParcelFieldReader.skipField(parcel, readInt);
                    break;
            }
        }
        // Called with the same end bound the loop used, once every field up to it has been
        // consumed.
        ParcelFieldReader.ensureAtEnd(parcel, end);
        return new RecordConsentRequest(i, account, scopeArr, str);
    }
}
