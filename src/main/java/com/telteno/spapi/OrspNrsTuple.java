package com.telteno.spapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * URL reputation answer: flags (1 = categories present, 16 = no result), the categories, the
 * action (SHOW 1, BLOCK 2, STOP 3) and the domain asked about. The Parcel constructor reads the
 * fields in the order writeToParcel writes them.
 */
public class OrspNrsTuple implements Parcelable {

    public int flags;
    public OrspNrsCategory[] cats;
    public int action;
    public String domain;

    public OrspNrsTuple() {
    }

    private OrspNrsTuple(Parcel in) {
        flags = in.readInt();
        cats = in.createTypedArray(OrspNrsCategory.CREATOR);
        action = in.readInt();
        domain = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.flags);
        dest.writeTypedArray(cats, flags);
        dest.writeInt(action);
        dest.writeString(domain);
    }

    public static final Creator<OrspNrsTuple> CREATOR = new Creator<OrspNrsTuple>() {
        @Override
        public OrspNrsTuple createFromParcel(Parcel in) {
            return new OrspNrsTuple(in);
        }

        @Override
        public OrspNrsTuple[] newArray(int size) {
            return new OrspNrsTuple[size];
        }
    };
}
