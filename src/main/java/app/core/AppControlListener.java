/*
 * Callback contract that hands one boolean result to each registered listener.
 */
package app.core;

public interface AppControlListener {
    void onChanged(boolean result);
}
