package app.core;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Password hashing for the master password, stored as "salt:hash" (both Base64).
 */
public final class CryptoUtil {
    private CryptoUtil() {
    }

    public static final class PasswordHash {
        private PasswordHash() {
        }

        /** PBKDF2 (HMAC-SHA1, 10000 rounds, 256 bits) of the password with the salt. */
        public static byte[] encrypt(byte[] salt, String password) throws Exception {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        }

        public static String encode(byte[] data) {
            return Base64.encodeToString(data, Base64.NO_WRAP);
        }

        /** True when the typed password hashes to the stored "salt:hash". */
        public static boolean matches(String stored, String typed) {
            if (stored == null || typed == null) {
                return false;
            }
            int colon = stored.indexOf(':');
            if (colon < 0) {
                return false;
            }
            try {
                byte[] salt = Base64.decode(stored.substring(0, colon), Base64.NO_WRAP);
                byte[] hash = Base64.decode(stored.substring(colon + 1), Base64.NO_WRAP);
                return MessageDigest.isEqual(hash, encrypt(salt, typed));
            } catch (Exception e) {
                return false;
            }
        }
    }
}
