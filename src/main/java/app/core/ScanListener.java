package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface for the cleanup worker's events: a step on a path, a failure, completion.
 */
public interface ScanListener extends IInterface {

    void onScanEvent(String pathName, int step) throws RemoteException;

    void onScanFailed(int error) throws RemoteException;

    void onScanComplete() throws RemoteException;

    /**
     * Local stub: callers in this process receive the events directly.
     */
    public abstract static class Stub extends Binder implements ScanListener {
        private static final String DESCRIPTOR = "com.telteno.ufo.IScanListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
