package com.telteno.ms.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A change waiting for the security code: the message to send once the code is correct, the one
 * to send when it is wrong, and why the code was asked.
 */
public class SecurityCodeBehaviorData implements Parcelable {
    public final int successMessage;
    public final int failureMessage;
    public final String reason;

    /** A wrong code only closes the prompt (BaseFeatureView's dismiss message). */
    public SecurityCodeBehaviorData(int successMessage, String reason) {
        this(successMessage, 4, reason);
    }

    private SecurityCodeBehaviorData(int successMessage, int failureMessage, String reason) {
        this.successMessage = successMessage;
        this.failureMessage = failureMessage;
        this.reason = reason;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(successMessage);
        dest.writeInt(failureMessage);
        dest.writeString(reason);
    }

    public static final Creator<SecurityCodeBehaviorData> CREATOR = new Creator<SecurityCodeBehaviorData>() {
        @Override
        public SecurityCodeBehaviorData createFromParcel(Parcel in) {
            return new SecurityCodeBehaviorData(in.readInt(), in.readInt(), in.readString());
        }

        @Override
        public SecurityCodeBehaviorData[] newArray(int size) {
            return new SecurityCodeBehaviorData[size];
        }
    };
}
