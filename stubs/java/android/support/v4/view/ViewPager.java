// Stand-in for the support library's ViewPager (an AAR): only the nested LiveData observer type `e` the code names.
package android.support.v4.view;

public final class ViewPager {
    private ViewPager() {
    }

    /** LiveData's observer: receives each new value. */
    public interface e {
        void ˏ(Object value);
    }
}
