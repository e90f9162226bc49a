package app.core;

/**
 * Outcomes of one batch post (BatchPoster to its PostListener.onPostResult).
 */
final class Result {
    /** Nothing was posted (no network or nothing waiting); nothing is rescheduled. */
    static final int SKIPPED = 0;
    /** The batch went out (or needs no retry): the backoff restarts from zero. */
    static final int RESET = 1;
    /** The post failed and is retried after a growing delay. */
    static final int FAILED = 2;

    private Result() {
    }
}
