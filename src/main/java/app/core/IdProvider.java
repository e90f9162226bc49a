package app.core;

/**
 * Supplies the id a request reports.
 */
public interface IdProvider {
    Object getId();
}
