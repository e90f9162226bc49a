package app.core;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;

/**
 * Runs one loader per activity through the platform LoaderManager and hands its data on.
 */
public final class LoaderManager2 {
    public interface LoaderCallbacks {
        Loader2 onCreateLoader();

        void onLoadFinished(Object data);
    }

    private final LoaderManager manager;

    public LoaderManager2(LoaderManager manager) {
        this.manager = manager;
    }

    public void initLoader(final LoaderCallbacks callbacks) {
        manager.initLoader(0, null, new LoaderManager.LoaderCallbacks<Object>() {
            @Override
            public Loader<Object> onCreateLoader(int id, Bundle args) {
                return (Loader<Object>) callbacks.onCreateLoader();
            }

            @Override
            public void onLoadFinished(Loader<Object> loader, Object data) {
                callbacks.onLoadFinished(data);
            }

            @Override
            public void onLoaderReset(Loader<Object> loader) {
            }
        });
    }
}
