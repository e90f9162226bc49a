/*
 * Parses the billing service's signed purchase JSON into its order id, product id and token, and
 * keeps the raw text and the signature as given; hash digests any text to lowercase hex SHA-256.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One purchase as the billing service reports it: its signed JSON data and signature.
 */
public final class Purchase {
    public final String type;
    public final String orderId;
    public final String sku;
    public final String token;
    public final String signedData;
    public final String signature;

    Purchase(String type, String signedData, String signature) throws JSONException {
        JSONObject json = new JSONObject(signedData);
        this.type = type;
        this.orderId = json.optString("orderId");
        this.sku = json.optString("productId");
        // Prefers "token", then "purchaseToken"; when neither key is present the token is the
        // empty string, which optString returns for a missing key.
        this.token = json.optString("token", json.optString("purchaseToken"));
        this.signedData = signedData;
        this.signature = signature;
    }

    /** Hex SHA-256 of the text; null stays null. */
    public static String hash(String text) {
        if (text == null) {
            return null;
        }
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
                // Masking with 0xff keeps negative bytes as two hex digits (for example, -1 gives
                // "ff"), so 32 digest bytes make 64 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
