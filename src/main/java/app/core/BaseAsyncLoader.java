/*
 * Loader that hands the framework's start-of-loading call to refreshOnStart, which each subclass
 * implements to begin or refresh its load.
 */
package app.core;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * AsyncTaskLoader whose start is refreshOnStart.
 */
public abstract class BaseAsyncLoader extends AsyncTaskLoader<Object> implements Loader2 {
    public BaseAsyncLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        refreshOnStart();
    }

    public abstract void refreshOnStart();
}
