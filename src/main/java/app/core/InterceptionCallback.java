/*
 * Binder interface for reporting an intercepted task to another component, with the usual Stub and
 * Proxy pair. A caller wraps a binder through asInterface and calls onIntercepted. The Proxy
 * writes the interface token, a presence flag and the task into a parcel. The receiving Stub's
 * onTransact reads them back in the same order and calls its own onIntercepted.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.telteno.activitymonitor.TaskInfo;

/**
 * Binder callback told about an intercepted task.
 */
public interface InterceptionCallback extends IInterface {
    void onIntercepted(TaskInfo task) throws RemoteException;

    abstract class Stub extends Binder implements InterceptionCallback {
        /**
         * The Proxy writes this token and onTransact checks it, so both sides must use the same
         * string or enforceInterface throws.
         */
        private static final String DESCRIPTOR = "com.telteno.activitymonitor.IInterceptionCallback";
        static final int TRANSACTION_onIntercepted = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static InterceptionCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process the binder is the Stub itself, so calls go straight to it with
            // no parcelling.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof InterceptionCallback) {
                return (InterceptionCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onIntercepted) {
                data.enforceInterface(DESCRIPTOR);
                // A leading 0 means null was sent; 1 means a TaskInfo follows in the parcel.
                TaskInfo task = data.readInt() != 0 ? TaskInfo.CREATOR.createFromParcel(data) : null;
                onIntercepted(task);
                reply.writeNoException();
                return true;
            }
            // Any other code, such as the system's interface query, gets Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        static final class Proxy implements InterceptionCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onIntercepted(TaskInfo task) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (task != null) {
                        data.writeInt(1);
                        task.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onIntercepted, data, reply, 0);
                    // Rethrows on this side an exception the remote onTransact wrote into the
                    // reply.
                    reply.readException();
                } finally {
                    // Both parcels come from a shared pool, so they are given back even when
                    // transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
