/*
 * Carries one module name across a Parcel. writeToParcel and the private Parcel constructor move
 * that single string, and CREATOR calls the latter.
 */
package com.telteno.ufo;

import android.os.Parcel;
import android.os.Parcelable;

public class ScannerModuleInfo implements Parcelable {

    public String moduleName;

    /**
     * Leaves moduleName null. Since the field is public, code in this package or a subclass can
     * set it afterwards.
     */
    protected ScannerModuleInfo() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(moduleName);
    }

    private ScannerModuleInfo(Parcel in) {
        moduleName = in.readString();
    }

    public static final Parcelable.Creator<ScannerModuleInfo> CREATOR = new Parcelable.Creator<ScannerModuleInfo>() {
        @Override
        public ScannerModuleInfo createFromParcel(Parcel in) {
            return new ScannerModuleInfo(in);
        }

        @Override
        public ScannerModuleInfo[] newArray(int size) {
            return new ScannerModuleInfo[size];
        }
    };

    public ScannerModuleInfo(String moduleName) {
        this.moduleName = moduleName;
    }
}
