/*
 * Carries one push notification's type, title, body, button title and URL, and campaign id, and
 * can be passed between Android components as a Parcelable. The public constructor normalises the
 * type id and falls back to DB_MARKETING for unknown names. The Parcel constructor and
 * writeToParcel must read and write the same fields in the same order, with the type stored as its
 * ordinal.
 */
package com.telteno.ms.push;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.util.Locale;

public class PushNotificationMessage implements Parcelable
{
	public String campaignId;
    public String title;
    public String body;
    public Type type;
    public String buttonTitle;
    public URI buttonUrl;
    
    /**
     * Android's Parcelable mechanism looks up this static CREATOR field to rebuild instances and
     * arrays from a Parcel.
     */
    public static final Parcelable.Creator<PushNotificationMessage> CREATOR;
    
    static {
         CREATOR = (Parcelable.Creator)new Parcelable.Creator<PushNotificationMessage>() {
              public final PushNotificationMessage createFromParcel(final Parcel parcel) {
                   return new PushNotificationMessage(parcel);
              }
              
              public final PushNotificationMessage[] newArray(final int size) {
                   return new PushNotificationMessage[size];
              }
         };
    }
    
    private PushNotificationMessage(final Type type, final String title, final String body, final String buttonTitle, final URI buttonUrl, final String campaignId) {
        this.type = type;
        this.title = title;
        this.body = body;
        this.buttonTitle = buttonTitle;
        this.buttonUrl = buttonUrl;
        this.campaignId = campaignId;
    }
     
    public PushNotificationMessage(final String typeId, final String title, final String body, final String buttonTitle, final URI buttonUrl, final String campaignId) {
        // typeId must be non-null. For example, " nps " becomes "NPS" and maps to NPS, while
        // "promo" falls back to DB_MARKETING. Locale.ENGLISH keeps uppercasing independent of the
        // device locale, such as Turkish dotted i.
        this(parseType(typeId.trim().toUpperCase(Locale.ENGLISH)), title, body, buttonTitle, buttonUrl, campaignId);
    }
     
    private PushNotificationMessage(final Parcel parcel) {
        // The ordinal must match the one written by writeToParcel. Reordering or inserting Type
        // constants changes ordinals, so a parcel written before such a change decodes to another
        // type or throws ArrayIndexOutOfBoundsException.
        this.type = Type.values()[parcel.readInt()];
        this.title = parcel.readString();
        this.body = parcel.readString();
        this.buttonTitle = parcel.readString();
        this.buttonUrl = (URI)parcel.readSerializable();
        this.campaignId = parcel.readString();
    }
     
    /**
     * valueOf throws IllegalArgumentException for any name that is not a constant, including "",
     * which yields DB_MARKETING here.
     */
    private static Type parseType(final String typeName) {
        try {
            return Type.valueOf(typeName);
        }
        catch (IllegalArgumentException ex) {
            return Type.DB_MARKETING;
        }
    }
    
    /**
     * The declaration order sets the ordinals used in parcels.
     */
    public enum Type
    {
        DB_MARKETING, 
        NAGGING, 
        NPS, 
        PRODUCT_TIP;

    }

	@Override
	public int describeContents() {
		// 0 because the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Field order here must stay identical to the reads in the Parcel constructor.
		parcel.writeInt(this.type.ordinal());
        parcel.writeString(this.title);
        parcel.writeString(this.body);
        parcel.writeString(this.buttonTitle);
        // URI implements Serializable, so it goes through writeSerializable rather than
        // writeString.
        parcel.writeSerializable(this.buttonUrl);
        parcel.writeString(this.campaignId);
	}
}
