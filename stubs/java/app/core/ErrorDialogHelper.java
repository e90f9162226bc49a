// Stand-in for Play services' availability check (GoogleApiAvailability): this machine has Play services.
package app.core;

import android.content.Context;

public final class ErrorDialogHelper {
    public static final ErrorDialogHelper instance = new ErrorDialogHelper();

    /** 0: Play services are available. */
    public int checkAvailability(Context context) {
        return 0;
    }
}
