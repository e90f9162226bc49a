package app.core;

/**
 * Identifies the upstream analytics session a record belongs to.
 */
public class Tracker {
    public final String id;

    public Tracker() {
        this(java.util.UUID.randomUUID().toString());
    }

    public Tracker(String id) {
        this.id = id;
    }
}
