/*
 * Ties one Product to the activity's lifecycle. Each callback first runs the platform's super
 * method, then sends the Product a matching state: CREATED, ACTIVITY_CREATED, STARTED and RESUMED
 * on the way up, and STARTED, ACTIVITY_CREATED and INITIALIZING in reverse on pause, stop and
 * destroy. The Product's stateSaved flag is set when instance state is saved or the activity
 * stops, and cleared again on start and post-resume.
 */
package app.core;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity that hosts BaseFragments: its Product (reached as fragmentController.fragmentHost
 * .fragmentManager) follows the activity's lifecycle.
 */
public class ActivityHost extends Activity {
    /**
     * Built with the activity itself, so the Product already exists when onCreate first dispatches
     * to it.
     */
    public final FragmentController fragmentController = new FragmentController(this);

    public static final class FragmentController {
        public final HostCallbacks fragmentHost;

        FragmentController(ActivityHost activity) {
            fragmentHost = new HostCallbacks(activity);
        }
    }

    public static final class HostCallbacks {
        public final Product fragmentManager;

        HostCallbacks(ActivityHost activity) {
            fragmentManager = new Product(activity, null);
        }
    }

    public Product getSupportFragmentManager() {
        return fragmentController.fragmentHost.fragmentManager;
    }

    public LoaderManager2 getAppLoaderManager() {
        // Each call wraps the platform loader manager in a new LoaderManager2; nothing is cached
        // between calls.
        return new LoaderManager2(getLoaderManager());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().dispatch(Product.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Product fm = getSupportFragmentManager();
        fm.stateSaved = false;
        // Pending work is executed before the two dispatches, so it runs ahead of the move to
        // ACTIVITY_CREATED and STARTED.
        fm.executePending();
        fm.dispatch(Product.ACTIVITY_CREATED);
        fm.dispatch(Product.STARTED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getSupportFragmentManager().stateSaved = false;
        onResumeFragments();
    }

    /** Resumes the fragments; runs after the activity's own onResume. */
    protected void onResumeFragments() {
        Product fm = getSupportFragmentManager();
        // Pending work runs again here, after the activity's own onResume, before the fragments
        // are sent RESUMED.
        fm.executePending();
        fm.dispatch(Product.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getSupportFragmentManager().dispatch(Product.STARTED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getSupportFragmentManager().stateSaved = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Product fm = getSupportFragmentManager();
        fm.stateSaved = true;
        fm.dispatch(Product.ACTIVITY_CREATED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Product fm = getSupportFragmentManager();
        fm.dispatch(Product.INITIALIZING);
        // Set only after the INITIALIZING dispatch has run.
        fm.destroyed = true;
    }
}
