package app.core;

import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The scanner's log: lines go to logcat, to the listeners registered here and to the remote
 * logger a client handed over.
 */
public final class Log2 {
    public interface LogListener {
        void onEvent(String tag, String message);

        void onEvent(int source, String id, String key);
    }

    private static final CopyOnWriteArrayList<LogListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile Logger logger;

    private Log2() {
    }

    public static void setLogger(Logger remote) {
        logger = remote;
    }

    public static void register(LogListener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void log(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void debug(String tag, String message) {
        write(Log.DEBUG, tag, message);
    }

    private static void write(int level, String tag, String message) {
        Log.println(level, tag, message);
        for (LogListener listener : listeners) {
            listener.onEvent(tag, message);
        }
        Logger remote = logger;
        if (remote != null) {
            try {
                remote.log(level, tag, message);
            } catch (RemoteException e) {
                logger = null;
            }
        }
    }
}
