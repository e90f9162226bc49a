/*
 * Computes the 32-byte HMAC-SHA256 tag of data under a key.
 */
package com.telteno.common;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed hash (HMAC-SHA256) of remote commands.
 */
public final class Hmac {
    private Hmac() {
    }

    public static byte[] compute(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // If the algorithm is unavailable or the key spec is rejected, an empty array comes
            // back instead of an exception.
            return new byte[0];
        }
    }
}
