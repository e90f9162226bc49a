// Stand-in for Play services' SafeParcelWriter: writes the field-tagged layout that app.core.ParcelFieldReader reads (object header 0x4F45, then one header per field: id in the low 16 bits, 0xFFFF and an int size above). Absent (null) fields are left out.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class SafeParcelWriter {
    private SafeParcelWriter() {
    }

    private static int begin(Parcel out, int id) {
        out.writeInt(0xFFFF0000 | id);
        out.writeInt(0);
        return out.dataPosition();
    }

    private static void finish(Parcel out, int start) {
        int end = out.dataPosition();
        out.setDataPosition(start - 4);
        out.writeInt(end - start);
        out.setDataPosition(end);
    }

    public static int beginObjectHeader(Parcel out) {
        return begin(out, 0x4F45);
    }

    public static void finishObjectHeader(Parcel out, int start) {
        finish(out, start);
    }

    public static void writeInt(Parcel out, int id, int value) {
        out.writeInt((4 << 16) | id);
        out.writeInt(value);
    }

    public static void writeString(Parcel out, int id, String value) {
        if (value != null) {
            int start = begin(out, id);
            out.writeString(value);
            finish(out, start);
        }
    }

    public static void writeParcelable(Parcel out, int id, Parcelable value, int flags) {
        if (value != null) {
            int start = begin(out, id);
            value.writeToParcel(out, flags);
            finish(out, start);
        }
    }

    public static <T extends Parcelable> void writeTypedArray(Parcel out, int id, T[] value, int flags) {
        if (value != null) {
            int start = begin(out, id);
            out.writeTypedArray(value, flags);
            finish(out, start);
        }
    }
}
