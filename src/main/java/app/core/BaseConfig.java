package app.core;

import android.arch.lifecycle.LifecycleOwner;

/**
 * The owner whose lifecycle an ObserverStateTracker tracks.
 */
public interface BaseConfig extends LifecycleOwner {
}
