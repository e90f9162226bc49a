/*
 * Saves, checks and detects the shared master password kept in ApplicationSettings. savePassword
 * either hashes a plain password locally with a random 16-byte salt (stored as salt:hash, type
 * DEFAULT) or stores a given hash and salt (type REMOTE_SETTINGS_FORMAT). verifyPassword reads
 * SHARED_MASTER_PASSWORD_TYPE to pick the matching check: a PBKDF2-HMAC-SHA1 derivation compared
 * with the stored hash, or CryptoUtil.PasswordHash.matches. hasPassword only tests whether a
 * non-empty value is stored.
 */
package com.telteno.ms.settings;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.core.CryptoUtil;
import app.core.PrefStore;

public class FSMSPasswordUtility {
    /**
     * Null input fails at once; a missing type, or any type other than REMOTE_SETTINGS_FORMAT,
     * falls back to CryptoUtil.PasswordHash.matches on the stored string.
     */
    public static boolean verifyPassword(String typedPassword) {

        if (typedPassword == null) {
            return false;
        }

        final PrefStore store = ApplicationSettings.getInstance();
        final Number passwordType = store.getInt(ApplicationSettings.Key.SHARED_MASTER_PASSWORD_TYPE);

        if (passwordType != null) {
            if (passwordType.intValue() == ApplicationSettings.SharedPasswordType.PASSWORD_TYPE_REMOTE_SETTINGS_FORMAT.ordinal()) {
                try {
                    // PBKDF2 with HMAC-SHA1, 2500 iterations and a 16-byte derived key

                    byte[] P = typedPassword.getBytes("UTF-8");
                    // The salt and the stored hash are both Base64 text, as written by
                    // storeSharedPassword; the password bytes serve as the HMAC key.
                    byte[] S = Base64.decode(store.getString(ApplicationSettings.Key.SHARED_MASTER_PASSWORD_SALT), Base64.DEFAULT);
                    byte[] secretKey = Base64.decode(store.getString(ApplicationSettings.Key.SHARED_MASTER_PASSWORD), Base64.DEFAULT);

                    int c = 2500;
                    int dkLen = 16;
                    int hLen = 20;
                    byte[] T = new byte[4]; // the counter
                    byte[] DK = new byte[dkLen];
                    byte[] U;
                    // With dkLen 16 and hLen 20, l = ceil(16/20) = 1 block and r = 16 - 0*20 = 16
                    // bytes, so the loop runs once.
                    int l = (int) Math.ceil((double) dkLen / hLen);
                    int r = dkLen - (l - 1) * hLen;

                    Mac HmacSHA1 = Mac.getInstance("HmacSHA1");
                    SecretKeySpec keySpec = new SecretKeySpec(P, "HmacSHA1");

                    int i = l;
                    while (i != 0) {
                        HmacSHA1.init(keySpec);
                        HmacSHA1.update(S);

                        //T is always same within one pass, so one can cache it or even hardcode it
                        T[0] = (byte) (0x000000FF & (1 >> 24));
                        T[1] = (byte) (0x000000FF & (1 >> 16));
                        T[2] = (byte) (0x000000FF & (1 >> 8));
                        T[3] = (byte) (0x000000FF & 1);

                        HmacSHA1.update(T);
                        // U starts as HMAC(password, salt followed by 00 00 00 01), the first
                        // PBKDF2 block.
                        byte[] next_U = HmacSHA1.doFinal();
                        U = next_U.clone();
                        System.arraycopy(U, 0, DK, (i - 1) * dkLen, dkLen);


                        HmacSHA1.init(keySpec);
                        // These are iterations 2 to 2500: each HMAC takes the previous output as
                        // its message, and the first 16 bytes of that output are XORed into U.
                        for (int j = 1; j < c; j++) {
                            HmacSHA1.update(next_U);
                            next_U = HmacSHA1.doFinal().clone();
                            xor(U, next_U);
                            HmacSHA1.init(keySpec);
                        }

                        // Its output is discarded, so DK depends only on U.
                        HmacSHA1.doFinal();
                        i--;
                        // After the single pass i is 0, so the first r = 16 bytes of U become DK,
                        // replacing the copy made before the iterations.
                        if (i == 0)
                            System.arraycopy(U, 0, DK, (l - 1) * dkLen, r);

                        else
                            System.arraycopy(U, 0, DK, (i - 1) * dkLen, dkLen);
                    }

                    // Matches only if the decoded stored hash is exactly these 16 bytes.
                    return MessageDigest.isEqual(DK, secretKey);


                } catch (Exception e) {
                    // Any failure, such as a missing or non-Base64 stored value, reports a
                    // mismatch instead of throwing.
                    return false;
                }
            } else {
                return CryptoUtil.PasswordHash.matches(store.getString(ApplicationSettings.Key.SHARED_MASTER_PASSWORD), typedPassword);
            }
        }

        return CryptoUtil.PasswordHash.matches(store.getString(ApplicationSettings.Key.SHARED_MASTER_PASSWORD), typedPassword);
    }


    /**
     * Folds in only the first 16 bytes, matching dkLen; the other 4 bytes of a 20-byte HMAC output
     * are ignored.
     */
    private static void xor(byte[] DK, byte[] next_T) {
        for (int i = 0; i < 16; i++) {
            DK[i] ^= next_T[i];
        }
    }

    /**
     * There are three cases: both arguments null writes a boolean and then null to
     * SHARED_MASTER_PASSWORD; a null salt hashes password locally; a non-null salt stores password
     * as an already-derived hash through storeSharedPassword.
     */
    public static boolean savePassword(final String password, final String salt) {

        final ApplicationSettings settings = ApplicationSettings.getInstance();

        if (password == null && salt == null) {
            settings.putBoolean(ApplicationSettings.Key.SHARED_MASTER_PASSWORD, true);
            settings.putValue(ApplicationSettings.Key.SHARED_MASTER_PASSWORD, null);
            return true;
        }

        if (salt == null){

            PrefStore store = settings;
            settings.beginBatchEdit();
            try {
                // password is non-null here, because the both-null case returned above; whitespace
                // at either end is removed before hashing.
                final String trimmedPassword = password.trim();
                final byte[] salt_ = SecureRandom.getSeed(16);
                final byte[] encPass = CryptoUtil.PasswordHash.encrypt(salt_, trimmedPassword);
                final String encodedSalt = CryptoUtil.PasswordHash.encode(salt_);
                final String encodedPass = CryptoUtil.PasswordHash.encode(encPass);

                // Stored as the encoded salt, a colon, then the encoded hash, with type DEFAULT so
                // that verifyPassword uses CryptoUtil matching.
                store.putString(ApplicationSettings.Key.SHARED_MASTER_PASSWORD, encodedSalt + ":" + encodedPass);
                store.putInt(ApplicationSettings.Key.SHARED_MASTER_PASSWORD_TYPE, ApplicationSettings.SharedPasswordType.PASSWORD_TYPE_DEFAULT.ordinal());
                store.commit();
            } catch (Exception e) {
                store.cancelBatchEdit();
            }

            return true;

        } else {
           // Here password and salt must already be Base64 text, because verifyPassword decodes
           // both before comparing; the result tells whether the batch committed.
           return settings.storeSharedPassword(password, salt);
        }
    }

    public static boolean hasPassword() {
        String pass = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SHARED_MASTER_PASSWORD);
        // Null and empty strings both count as no password.
        return (pass != null && pass.length() > 0);
    }
}
