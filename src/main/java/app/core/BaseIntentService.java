package app.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * A service that handles queued work intents one at a time on its own worker thread.
 */
@SuppressWarnings("deprecation")
public abstract class BaseIntentService extends IntentService {

    public BaseIntentService() {
        super("BaseIntentService");
    }

    /** Queues work for the given service; jobId names the kind of work. */
    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        context.startService(new Intent(work).setClass(context, cls));
    }

    @Override
    protected abstract void onHandleIntent(Intent intent);
}
