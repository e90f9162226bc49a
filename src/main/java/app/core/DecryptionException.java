/*
 * Checked exception for failed decryption, including decrypted text that lacks its expected
 * prefix.
 */
package app.core;

public final class DecryptionException extends Exception {
    public DecryptionException() {}

    public DecryptionException(String str) {
        super(str);
    }
}
