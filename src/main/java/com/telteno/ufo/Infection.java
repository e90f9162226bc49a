/*
 * Holds a named finding with its location, details, severity, timestamp and active flag, and moves
 * it across a Parcel. CREATOR rebuilds it through the private constructor, which reads the fields
 * in the order writeToParcel wrote them.
 */
package com.telteno.ufo;

import android.os.Parcel;
import android.os.Parcelable;

public class Infection implements Parcelable{

    public final String name;
    public final String location;
    public String details;
    public int severity;
    /**
     * Stays -1 unless set after construction, because neither public constructor assigns it.
     */
    public long timestamp = -1;
    public boolean active = false;

    private Infection(Parcel in) {
        name = in.readString();
        location = in.readString();
        details = in.readString();
        severity = in.readInt();
        timestamp = in.readLong();
        // active travels as an int, 1 for true and 0 for false, to match the writeInt in
        // writeToParcel.
        active = in.readInt() == 1;
    }

    /**
     * name and location are final, so this constructor must assign them, and they stay null for
     * the object's lifetime.
     */
    public Infection() {
        name = null;
        location = null;
    }

    public Infection(String name, String location, boolean active) {
        this.name = name;
        this.location = location;
        this.active = active;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(location);
        dest.writeString(details);
        dest.writeInt(severity);
        dest.writeLong(timestamp);
        dest.writeInt(active ? 1 : 0);
    }

    public static final Creator<Infection> CREATOR = new Creator<Infection>() {
        @Override
        public Infection createFromParcel(Parcel in) {
            return new Infection(in);
        }

        @Override
        public Infection[] newArray(int size) {
            return new Infection[size];
        }
    };
}
