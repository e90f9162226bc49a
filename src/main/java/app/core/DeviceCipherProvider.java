/*
 * Encrypts with AES-CBC under a 256-bit key: the SHA-256 digest of the Android id followed by the
 * package name. One instance is built per process. Output is the random IV followed by the
 * ciphertext, and the string methods wrap this in Base64 without line breaks.
 */
package app.core;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES cipher keyed to this device (Android id and package name); the random IV leads each output.
 * Data it cannot decrypt gives null.
 */
public final class DeviceCipherProvider implements Cipher2 {
    private static DeviceCipherProvider instance;
    private final SecretKeySpec key;

    private DeviceCipherProvider(Context context) {
        try {
            // If the Android id changes, the key changes too, and data encrypted earlier only
            // decrypts to null.
            String seed = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + context.getPackageName();
            key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8")), "AES");
        } catch (Exception e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    public static synchronized Cipher2 getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceCipherProvider(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    @Override
    public byte[] encrypt(byte[] pPlainText) {
        try {
            byte[] iv = new byte[16];
            // A new IV per call means the same plaintext encrypts differently each time.
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] body = c.doFinal(pPlainText);
            // The IV occupies the first 16 bytes. For example, a 5-byte plaintext pads to 16
            // bytes, giving 32 bytes in all.
            byte[] out = Arrays.copyOf(iv, 16 + body.length);
            System.arraycopy(body, 0, out, 16, body.length);
            return out;
        } catch (Exception e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public byte[] decrypt(byte[] pCipherText) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Reads the IV from the first 16 bytes. Input shorter than that, or a padding failure
            // under the wrong key, throws and yields null.
            c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(pCipherText, 0, 16));
            return c.doFinal(pCipherText, 16, pCipherText.length - 16);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String encryptString(String pPlainText) {
        try {
            // A null plaintext gives null rather than an exception.
            return pPlainText == null ? null : Base64.encodeToString(encrypt(pPlainText.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public String decryptString(String pCipherText) {
        try {
            // Invalid Base64 throws inside the try and yields null.
            byte[] data = decrypt(Base64.decode(pCipherText, Base64.NO_WRAP));
            return data == null ? null : new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
