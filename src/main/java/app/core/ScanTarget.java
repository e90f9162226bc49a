/*
 * Base for anything the scanner examines. It holds a file, computes its SHA-1 and SHA-256 on first
 * request and caches them, and exposes the path, the size and a verified flag that subclasses may
 * set. A null digest is not cached, so a failed hash is tried again on the next call. Subclasses
 * name their kind through getType, using the ScanTargetType constants.
 */
package app.core;

import java.io.File;

public abstract class ScanTarget {
    private String cachedSha1 = null;
    private String cachedSha256 = null;
    protected final File file;
    protected boolean verified = false;

    protected ScanTarget(File file) {
        this.file = file;
    }

    public final String getSha1() {
        if (this.cachedSha1 == null) {
            this.cachedSha1 = Digests2.sha1File(this.file);
        }
        return this.cachedSha1;
    }

    public final String getSha256() {
        if (this.cachedSha256 == null) {
            this.cachedSha256 = Digests2.sha256File(this.file);
        }
        return this.cachedSha256;
    }

    /**
     * Returns false for a null argument or when the file can't be hashed. Otherwise it compares
     * case-sensitively with the lowercase hex from Digests2.
     */
    protected final boolean matchesSha1(String sha1) {
        if (sha1 == null) {
            return false;
        }
        if (this.cachedSha1 == null) {
            this.cachedSha1 = Digests2.sha1File(this.file);
        }
        if (this.cachedSha1 == null) {
            return false;
        }
        return this.cachedSha1.equals(sha1);
    }

    public abstract int getType();

    public final String getPath() {
        return this.file.getAbsolutePath();
    }

    public final long getSize() {
        return this.file.length();
    }

    public final boolean isVerified() {
        return this.verified;
    }

    public static final class ScanTargetType {
        public static final int EICAR_TYPE = 3;
        public static final int PACKAGE_TYPE = 2;
        public static final int SCRIPT_TYPE = 4;
        private static final int[] VALUES = {1, PACKAGE_TYPE, EICAR_TYPE, SCRIPT_TYPE};

        public static int[] values() {
            return (int[]) VALUES.clone();
        }

        protected ScanTargetType() {
        }
    }
}
