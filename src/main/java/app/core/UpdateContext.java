package app.core;

import android.content.Context;

/**
 * The context an update step reads its stores with: the application context when there is one.
 */
public final class UpdateContext {
    public final Context context;

    public UpdateContext(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }
}
