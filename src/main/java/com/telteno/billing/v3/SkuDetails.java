/*
 * Holds one product's id, type, title and description, built either from the billing service's
 * JSON or from a parcel, so the object can travel in intents and bundles.
 */
package com.telteno.billing.v3;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the billing service describes it (JSON "productId", "type", "title", "description").
 */
public final class SkuDetails implements Parcelable {
    public final String sku;
    public final String type;
    public final String title;
    public final String description;

    public SkuDetails(String json) throws JSONException {
        // optString gives an empty string, never null, for a missing key, so every field is
        // non-null after JSON parsing; only malformed JSON throws.
        JSONObject o = new JSONObject(json);
        this.sku = o.optString("productId");
        this.type = o.optString("type");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    /**
     * Reads sku, type, title, description in exactly the order writeToParcel writes them;
     * reordering either side swaps the fields.
     */
    private SkuDetails(Parcel in) {
        this.sku = in.readString();
        this.type = in.readString();
        this.title = in.readString();
        this.description = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sku);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(description);
    }

    /**
     * The Parcelable contract requires this static CREATOR; the framework calls it to rebuild
     * single instances and arrays.
     */
    public static final Creator<SkuDetails> CREATOR = new Creator<SkuDetails>() {
        @Override
        public SkuDetails createFromParcel(Parcel in) {
            return new SkuDetails(in);
        }

        @Override
        public SkuDetails[] newArray(int size) {
            return new SkuDetails[size];
        }
    };
}
