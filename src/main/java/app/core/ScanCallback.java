package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface for scanner module events: a lookup task started, and its result.
 */
public interface ScanCallback extends IInterface {

    void onTaskStarted(long taskId) throws RemoteException;

    void onResult(int status, int resultCode, long taskId) throws RemoteException;

    /**
     * Local stub: callers in this process receive the events directly.
     */
    public abstract static class Stub extends Binder implements ScanCallback {
        private static final String DESCRIPTOR = "com.telteno.ufo.IScanCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
