// Stand-in for Play services base's request helpers: R.aux request options, R.if_ retry back-off.
package com.google.android.gms.base;

public final class R {
    private R() {
    }

    /** Request options (defaults only). */
    public static final class aux {
        public aux() {
        }
    }

    /** Retry back-off: three retries, waiting 0.5, 1 and 2 seconds. */
    public static final class if_ {
        private int attempt;

        public if_() {
        }

        /** Waits before the next try; false once the retries are used up. */
        public boolean ॱ() {
            if (attempt >= 3) {
                return false;
            }
            try {
                Thread.sleep(500L << attempt);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            attempt++;
            return true;
        }
    }
}
