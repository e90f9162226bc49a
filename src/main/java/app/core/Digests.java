/*
 * Computes SHA-1 or SHA-256 hashes through java.security.MessageDigest, either as raw bytes or as
 * upper-case hex text of a UTF-8 string. Algorithms are chosen by the integer codes in
 * DigestAlgorithm, and digestHex builds on digest. Failures are reported by a null result rather
 * than by exceptions.
 */
package app.core;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Digests {
    public final static class DigestAlgorithm {

        protected DigestAlgorithm() {
        }

        public static final int SHA1 = 1;
        public static final int SHA256 = 2;

        private static final int[] codes = {
                SHA1,
                SHA256
        };

        /**
         * Returns a copy, so callers cannot change the shared code list.
         */
        public static int[] values() {
            return codes.clone();
        }
    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Returns null for an unknown code, for an algorithm the platform lacks, for a null pData (the
     * NullPointerException from update is caught), or when the provider's digest length is not the
     * expected 20 or 32 bytes.
     */
    public static byte[] digest(int pAlgorithm, byte[] pData) {
        int l = 0;
        String name = null;

        switch (pAlgorithm) {
            case DigestAlgorithm.SHA1:
                name = "SHA-1";
                l = 20;
                break;
            case DigestAlgorithm.SHA256:
                name = "SHA-256";
                l = 32;
                break;
        }

        if (name != null) {
            try {
	          MessageDigest md = MessageDigest.getInstance(name);
	          // The length check rejects a provider whose output size does not match the named
	          // algorithm.
	          if (md.getDigestLength() == l) {
	              md.reset();
	              md.update(pData);
	              return md.digest();
	          }
            } catch (NoSuchAlgorithmException | NullPointerException e) {
            }
        }

        return null;
    }

    /**
     * Each byte becomes two hex characters, high nibble first. For example, 0xAB gives v = 171, so
     * 171 >>> 4 = 10 gives 'A' and 171 & 0xF = 11 gives 'B'. A SHA-1 result is therefore 40
     * characters and a SHA-256 result is 64.
     */
    public static String digestHex(int pAlgorithm, String pData) {
        String result = null;
        try {
	        byte[] data = digest(pAlgorithm, pData.getBytes("UTF-8"));
	        char[] chars = new char[data.length << 1];
	        for (int i = 0; i < data.length; i++) {
	            int v = (data[i] & 0xFF);
	            chars[i << 1] = HEX_DIGITS[(v >>> 4)];
	            chars[(i << 1) + 1] = HEX_DIGITS[(v & 0xF)];
	        }

	        result = new String(chars);
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }

}
