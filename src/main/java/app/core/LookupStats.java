package app.core;

/**
 * Statistics holder handed to the reputation, DNS-check and config clients. Each client gets a
 * fresh one; none of them reads it back yet.
 */
public class LookupStats {
}
