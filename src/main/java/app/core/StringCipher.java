package app.core;

/**
 * Encrypts the strings of a database with a password (the device's ANDROID_ID) and a prefix (the
 * package name) that decryption checks; bad data makes decrypt throw.
 */
public final class StringCipher {
    private final AesStringCipher cipher;

    public StringCipher(String password, String prefix) {
        cipher = new AesStringCipher(password == null ? "" : password, prefix);
    }

    public String encrypt(String plain) {
        return (String) cipher.encrypt(plain);
    }

    public String decrypt(String encrypted) {
        try {
            return cipher.decryptString(encrypted);
        } catch (DecryptionException e) {
            throw new IllegalStateException(e);
        }
    }
}
