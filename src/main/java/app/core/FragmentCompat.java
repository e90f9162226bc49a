package app.core;

import android.app.Fragment;
import android.os.Build;

/**
 * Helper for calling {@link Fragment} methods
 * in a backwards compatible fashion.
 */
@Deprecated
public class FragmentCompat {

    @Deprecated
    public FragmentCompat() {
    }

    /**
     * Sets a hint for whether the fragment is visible to the user.
     * Does nothing below API level 15.
     *
     * @param isVisibleToUser true if the fragment is visible to the user.
     */
    @Deprecated
    public static void setUserVisibleHint(Fragment f, boolean isVisibleToUser) {
        impl.setVisibleHint(f, isVisibleToUser);
    }

    static VisibilityImpl impl;
    static {
        final int version = Build.VERSION.SDK_INT;
        if (version >= 24) {
            impl = new Api24Impl();
        } else if (version >= 23) {
            impl = new Api23Impl();
        } else if (version >= 15) {
            impl = new Api15Impl();
        } else {
            impl = new BaseImpl();
        }
    }

    interface VisibilityImpl {
        void setVisibleHint(Fragment f, boolean isVisibleToUser);
    }

    static class BaseImpl implements VisibilityImpl {
        @Override
        public void setVisibleHint(Fragment f, boolean isVisibleToUser) {}
    }

    static class Api15Impl extends BaseImpl {
        @Override
        public void setVisibleHint(Fragment f, boolean isVisibleToUser) {
            f.setUserVisibleHint(isVisibleToUser);
        }
    }

    /**
     * Adds nothing and inherits the Api15Impl call.
     */
    static class Api23Impl extends Api15Impl {
    }

    /**
     * Overrides with the same call that Api15Impl makes.
     */
    static class Api24Impl extends Api23Impl {
        @Override
        public void setVisibleHint(Fragment f, boolean isVisibleToUser) {
            f.setUserVisibleHint(isVisibleToUser);
        }
    }
}
