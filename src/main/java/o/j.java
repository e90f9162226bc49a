/*
 * Declares an abstract type with two methods that take a LifecycleObserver, a method returning
 * aux, and two enums of lifecycle states and events.
 */
package o;

import android.arch.lifecycle.LifecycleObserver;

public abstract class j {
    public abstract void ˊ(LifecycleObserver observer);

    public abstract aux ˋ();

    public abstract void ˏ(LifecycleObserver observer);

    /**
     * The declaration order runs from DESTROYED to RESUMED, so ordinal comparisons follow that
     * order.
     */
    public enum aux {
        DESTROYED,
        INITIALIZED,
        CREATED,
        STARTED,
        RESUMED
    }

    public enum if_ {
        ON_CREATE,
        ON_START,
        ON_RESUME,
        ON_PAUSE,
        ON_STOP,
        ON_DESTROY,
        ON_ANY
    }
}
