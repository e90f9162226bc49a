/*
 * Binds three static native methods and groups three sets of integer codes. The native libraries b
 * and a load, in that order, when NativeCrypto itself is initialized. Nested classes are
 * initialized separately from their outer class, and their int constants are compile-time
 * constants that get inlined. So reading Length, Kind or Mode does not load the libraries; only a
 * first call to a, b or c does.
 */
package app.core;

public final class NativeCrypto {

    static {
        // If either library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class
        // fails to initialize.
        System.loadLibrary("b");
        System.loadLibrary("a");
    }

    public final static class Length {

        protected Length() {
        }

        /**
         * The single named code in this holder. values() lists all six codes and hands out a fresh
         * copy on each call.
         */
        public static final int size = 5;

        private static final int[] codes = {
                1,
                2,
                3,
                4,
                5,
                6
        };

        public static int[] values() {
            return codes.clone();
        }
    }

    public final static class Kind {

        protected Kind() {
        }

        public static final int kind = 3;

        private static final int[] kinds = {
                1,
                2,
                3,
                4
        };

        public static int[] values() {
            return kinds.clone();
        }
    }

    public final static class Mode {

        protected Mode() {
        }

        public static final int mode = 1;

        private static final int[] modes = {
                1,
                2,
                3,
                4,
                5,
                6
        };

        public static int[] values() {
            return modes.clone();
        }
    }

    /**
     * Methods a and c share the same parameter list; their behaviour is defined in native code.
     */
    public static native int a(int pLength, byte[] pKind, byte[] pMode, byte[] pOut, int pOutLen, byte[] pLen, int pFlag);
    public static native int b(byte[] pLen, int pKind, int pCode, byte[] pOut, byte[] pMode);
    public static native int c(int pLength, byte[] pKind, byte[] pMode, byte[] pOut, int pOutLen, byte[] pLen, int pFlag);
}
