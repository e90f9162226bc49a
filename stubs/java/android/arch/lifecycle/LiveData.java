// Stand-in for the arch LiveData (livedata-core is an AAR only): holds a value and hands each new one to its observers on the main thread.
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class LiveData<T> {
    private final List<ViewPager.e> observers = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile T value;

    /** setValue: stores the value and tells every observer (main thread). */
    protected void ˎ(T newValue) {
        value = newValue;
        for (ViewPager.e observer : observers) {
            observer.ˏ(newValue);
        }
    }

    /** postValue: sets the value on the main thread. */
    protected void ˋ(final T newValue) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ˎ(newValue);
            }
        });
    }

    public void postValue(T newValue) {
        ˋ(newValue);
    }

    public T getValue() {
        return value;
    }

    /** Observes for as long as the app runs; a value already set is handed over at once. */
    public void observe(ViewPager.e observer) {
        observers.add(observer);
        if (value != null) {
            observer.ˏ(value);
        }
    }
}
