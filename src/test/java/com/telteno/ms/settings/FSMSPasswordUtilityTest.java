/*
 * Tests the static master password in FSMSPasswordUtility: a saved password verifies without its
 * surrounding spaces while other input and null do not, a Base64 PBKDF2 key with its salt verifies
 * the plain password it came from, and saving null leaves no password.
 */
package com.telteno.ms.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The master password. */
@RunWith(RobolectricTestRunner.class)
public class FSMSPasswordUtilityTest {

    @Test
    public void savedPasswordVerifiesAndOthersDoNot() {
        assertFalse(FSMSPasswordUtility.hasPassword());
        // Saved with spaces around it but verified as "secret1", so those spaces are not part of
        // the stored password.
        assertTrue(FSMSPasswordUtility.savePassword(" secret1 ", null));
        assertTrue(FSMSPasswordUtility.hasPassword());
        assertTrue(FSMSPasswordUtility.verifyPassword("secret1"));
        assertFalse(FSMSPasswordUtility.verifyPassword("secret2"));
        // A null candidate is rejected, not an error.
        assertFalse(FSMSPasswordUtility.verifyPassword(null));
    }

    @Test
    public void remoteSettingsPasswordIsCheckedAsPbkdf2() throws Exception {
        byte[] salt = "0123456789abcdef".getBytes("UTF-8");
        // PBKDF2 with HMAC-SHA1, 2500 iterations and a 128-bit (16-byte) key; the test expects
        // verifyPassword to derive with these same parameters.
        byte[] key = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new javax.crypto.spec.PBEKeySpec("parent".toCharArray(), salt, 2500, 128)).getEncoded();
        // NO_WRAP keeps the Base64 key and salt on one line.
        assertTrue(FSMSPasswordUtility.savePassword(android.util.Base64.encodeToString(key, android.util.Base64.NO_WRAP),
                android.util.Base64.encodeToString(salt, android.util.Base64.NO_WRAP)));
        assertTrue(FSMSPasswordUtility.verifyPassword("parent"));
        assertFalse(FSMSPasswordUtility.verifyPassword("child"));
    }

    @Test
    public void clearingThePasswordLeavesNone() {
        FSMSPasswordUtility.savePassword("secret1", null);
        // Saving null with a null salt clears the password.
        FSMSPasswordUtility.savePassword(null, null);
        assertFalse(FSMSPasswordUtility.hasPassword());
        assertFalse(FSMSPasswordUtility.verifyPassword("secret1"));
    }
}
