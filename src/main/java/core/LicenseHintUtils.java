package core;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Turns a stored activation code into a hint the activation portal can match against its
 * licences without the code itself being sent: the SHA-256 (hex) of the code with separators
 * and case removed.
 */
public final class LicenseHintUtils {
    private LicenseHintUtils() {
    }

    /** Returns the hint, or "" when there is no code. */
    public static String toLicenseHint(String activationCode) {
        if (activationCode == null) {
            return "";
        }
        String normalized = activationCode.replaceAll("[\\s-]", "").toUpperCase(Locale.US);
        if (normalized.isEmpty()) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(normalized.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
