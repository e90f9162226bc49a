package app.core;

/**
 * The update schedule in use: one update pass a day.
 */
final class DefaultScheduler extends UpdateScheduler {
    private static final long DAY = 24L * 60L * 60L * 1000L;

    @Override
    protected final long getDelay() {
        return DAY;
    }
}
