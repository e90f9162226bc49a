/*
 * Carries a payload with its type, size and signature across a Parcel. The fields are set only by
 * the Parcel constructor that CREATOR calls.
 */
package com.telteno.spapi;

import android.os.Parcel;
import android.os.Parcelable;

public class OrspTuple implements Parcelable {

    private byte[] signature;
    private int type;
    private int size;
    private byte[] payload;

    /**
     * Fields are read in the same order writeToParcel writes them: type, size, payload, then
     * signature. Changing one side without the other shifts every later field.
     */
    private OrspTuple(Parcel in) {
        type = in.readInt();
        size = in.readInt();
        payload = in.createByteArray();
        signature = in.createByteArray();
    }

    public OrspTuple() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(size);
        dest.writeByteArray(payload);
        dest.writeByteArray(signature);
    }

    public static final Creator<OrspTuple> CREATOR = new Creator<OrspTuple>() {
        @Override
        public OrspTuple createFromParcel(Parcel in) {
            return new OrspTuple(in);
        }

        @Override
        public OrspTuple[] newArray(int size) {
            return new OrspTuple[size];
        }
    };
}
