/*
 * Declares paired encrypt and decrypt operations for byte arrays and for strings.
 */
package app.core;

public interface Cipher2 {
    byte[] encrypt(byte[] pPlainText);
    byte[] decrypt(byte[] pCipherText);
    String encryptString(String pPlainText);
    String decryptString(String pCipherText);
}
