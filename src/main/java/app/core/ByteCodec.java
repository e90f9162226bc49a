package app.core;

import android.util.Base64;

/**
 * Bytes as text (Base64 without line breaks), as remote commands carry them.
 */
public final class ByteCodec {
    private ByteCodec() {
    }

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** An empty or malformed text gives no bytes. */
    public static byte[] decode(String text) {
        try {
            return text == null ? new byte[0] : Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }
}
