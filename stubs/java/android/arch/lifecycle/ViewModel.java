// Stand-in for the arch ViewModel (lifecycle-viewmodel is an AAR only): an object that outlives its activity's recreation and is cleared once.
package android.arch.lifecycle;

public abstract class ViewModel {
    private boolean cleared;

    /** Called once when the owner is gone for good. */
    protected void onCleared() {
    }

    /** Clears this model; further calls do nothing. */
    public final void clear() {
        if (!cleared) {
            cleared = true;
            onCleared();
        }
    }
}
