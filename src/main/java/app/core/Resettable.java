/*
 * Base type whose reset() does nothing until a subclass overrides it.
 */
package app.core;

public abstract class Resettable {
    public void reset() {
    }
}
