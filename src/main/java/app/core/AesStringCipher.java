/*
 * Encrypts and decrypts strings with AES in CBC mode. The key is derived from a password through a
 * PBE key factory, and the encrypted form is Base64 text. The constructor builds one encrypt
 * Cipher and one decrypt Cipher, and every later call reuses them. Encryption puts the configured
 * prefix in front of the plain text. Decryption requires that prefix at position zero and strips
 * it. The Transformer methods only cast their argument to String and delegate, so any other
 * argument type fails with ClassCastException.
 */
package app.core;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesStringCipher implements Transformer {
    // Placeholder salt; supply the real value.
    private static final byte[] SALT = {
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Fixed IV passed by the two shorter constructors; decryption has to use the same IV that
     * encryption used.
     */
    private static final byte[] IV = {
        (byte) 0xfd, 0x65, 0x3a, (byte) 0xe2, (byte) 0x8a, (byte) 0x8f, 0x15, 0x5a,
        (byte) 0xd0, (byte) 0xb3, 0x62, (byte) 0xa3, (byte) 0xf3, 0x3d, (byte) 0xd2, 0x6
    };
    private final String prefix;
    private final Cipher decryptCipher;
    private final Cipher encryptCipher;

    @Override
    public final Object encrypt(Object o) {
        return encryptString((String) o);
    }

    @Override
    public final Object decrypt(Object o) throws DecryptionException {
        return decryptString((String) o);
    }

    public AesStringCipher(String str) {
        this(str, SALT, IV, null);
    }

    /** Password and a prefix that every plain text carries, checked on decryption. */
    public AesStringCipher(String str, String prefix) {
        this(str, SALT, IV, prefix);
    }

    @SuppressLint({"TrulyRandom"})
    public AesStringCipher(String str, byte[] bArr, byte[] bArr2, String str2) {
        // A null prefix becomes an empty string, so encryptString does not prepend the literal
        // text "null" and decryptString never passes null to indexOf.
        if (str2 == null) {
            str2 = "";
        }
        this.prefix = str2;
        try {
            // Derives a 256-bit key from the password and salt with 1024 iterations; only the
            // encoded key bytes are kept, wrapped again as a plain AES key.
            SecretKeySpec secretKeySpec = new SecretKeySpec(SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC")
                    .generateSecret(new PBEKeySpec(str.toCharArray(), bArr, 1024, 256)).getEncoded(), "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(bArr2);
            this.encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Mode 1 is Cipher.ENCRYPT_MODE and mode 2 is Cipher.DECRYPT_MODE; doFinal returns
            // each cipher to this initialized state, so the same pair serves every call.
            this.encryptCipher.init(1, secretKeySpec, ivParameterSpec);
            this.decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.decryptCipher.init(2, secretKeySpec, ivParameterSpec);
        } catch (GeneralSecurityException e) {
            // A missing algorithm or a bad key or IV, for example an IV that is not 16 bytes long,
            // fails the constructor with an unchecked exception, so no instance is left
            // half-built.
            throw new RuntimeException("Invalid environment", e);
        }
    }

    private String encryptString(String str) {
        String str2 = null;
        // Null passes through unchanged, as it does in decryptString.
        if (str == null) {
            return str;
        }
        try {
            // Flag 2 is Base64.NO_WRAP, so the result is a single line with no trailing newline.
            str2 = Base64.encodeToString(this.encryptCipher.doFinal((this.prefix + str).getBytes("UTF-8")), 2);
            return str2;
        } catch (IllegalBlockSizeException e) {
            // A block-size or padding failure is swallowed and null is returned, the same value as
            // for null input.
            e.getMessage();
            return str2;
        } catch (BadPaddingException e2) {
            e2.getMessage();
            return str2;
        } catch (UnsupportedEncodingException e3) {
            // The JVM is required to support UTF-8, so a missing UTF-8 is treated as a broken
            // environment.
            throw new RuntimeException("Invalid environment", e3);
        }
    }

    public final String decryptString(String str) throws DecryptionException {
        if (str == null) {
            return str;
        }
        try {
            // Flag 0 is Base64.DEFAULT for decoding the input.
            String str2 = new String(this.decryptCipher.doFinal(Base64.decode(str, 0)), "UTF-8");
            // The prefix must begin the decrypted text: with prefix "ab", "abhello" yields "hello"
            // and "xhello" throws.
            if (str2.indexOf(this.prefix) == 0) {
                return str2.substring(this.prefix.length(), str2.length());
            }
            throw new DecryptionException("Header not found (invalid data): " + str);
        } catch (Exception e) {
            // Every failure is caught here and rethrown with the cause message, a colon and the
            // input, including the header-not-found exception thrown just above, so that input
            // appears twice in the message.
            throw new DecryptionException(e.getMessage() + ":" + str);
        }
    }
}
