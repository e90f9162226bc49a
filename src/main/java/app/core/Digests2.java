/*
 * Computes lowercase hexadecimal digests of byte arrays and files, and converts Base64 text to
 * hex. The entry points choose SHA-1 or SHA-256 and hand off to digestBytes or digestFile, and
 * both of those finish in toHex. Every helper returns null instead of throwing when the input is
 * null, the algorithm is missing, the file can't be read or the Base64 is malformed. Callers must
 * treat null as "no digest".
 */
package app.core;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Digests2 {
    /**
     * Indexed by a 4-bit value, so toHex output is always lowercase.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String sha1Bytes(byte[] data) {
        return digestBytes(data, "SHA-1");
    }

    private static String digestBytes(byte[] data, String algorithm) {
        if (data == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(data);
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException ignored) {
            return null;
        }
    }

    private static String digestFile(String path, String algorithm) {
        if (path == null) {
            return null;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[8192];
            int bytesRead;
            // The loop ends at end of stream, where read returns -1. Only the first bytesRead
            // bytes of each chunk go to the digest, so a short final chunk adds no stale bytes
            // left over from the previous read.
            while ((bytesRead = fis.read(buffer)) > 0) {
                digest.update(buffer, 0, bytesRead);
            }
            fis.close();
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException ignored) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    ex.getMessage();
                }
            }
        }
    }

    protected static String sha1File(File file) {
        if (file == null) {
            return null;
        }
        file.getAbsolutePath();
        return digestFile(file.getAbsolutePath(), "SHA-1");
    }

    protected static String sha256File(File file) {
        if (file == null) {
            return null;
        }
        return digestFile(file.getAbsolutePath(), "SHA-256");
    }

    protected static String hexFromBase64(String base64Str) {
        if (base64Str == null) {
            return null;
        }
        try {
            // Flag 0 is Base64.DEFAULT. Malformed input throws IllegalArgumentException, which
            // becomes null.
            return toHex(Base64.decode(base64Str, 0));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        // Each byte becomes two chars, high nibble first; for example, 0x3F becomes "3f". Masking
        // with 0xFF stops negative bytes from sign-extending into out-of-range indexes.
        char[] out = new char[bytes.length << 1];
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            out[i << 1] = HEX_DIGITS[b >>> 4];
            out[(i << 1) + 1] = HEX_DIGITS[b & 0xF];
        }
        return new String(out);
    }
}
