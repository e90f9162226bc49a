package com.telteno.spapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One reputation category of a URL: its name and score, as read from the "c" object of a
 * reputation answer.
 */
public class OrspNrsCategory implements Parcelable {

    public String name;
    public int value;

    public OrspNrsCategory() {
    }

    private OrspNrsCategory(Parcel in) {
        name = in.readString();
        value = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(value);
    }

    public static final Creator<OrspNrsCategory> CREATOR = new Creator<OrspNrsCategory>() {
        @Override
        public OrspNrsCategory createFromParcel(Parcel in) {
            return new OrspNrsCategory(in);
        }

        @Override
        public OrspNrsCategory[] newArray(int size) {
            return new OrspNrsCategory[size];
        }
    };
}
