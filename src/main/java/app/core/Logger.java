/*
 * Sends log lines across processes over Binder with a single one-way call that carries a level, a
 * tag and a message. Proxy, on the calling side, writes the interface token and then the three
 * values into a Parcel. Stub, on the receiving side, checks the token and reads the values back in
 * the same order, then calls log.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Logger extends IInterface {

    void log(int level, String tag, String message) throws RemoteException;

    /**
     * Has no asInterface helper, so a caller wraps a remote IBinder in Proxy directly.
     */
    abstract class Stub extends Binder implements Logger {
        private static final String DESCRIPTOR = "com.telteno.ufo.ILogger";

        /**
         * This is the only call code. Proxy and onTransact must both use it.
         */
        static final int TRANSACT_pid = (FIRST_CALL_TRANSACTION + 0);

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACT_pid: {
                    // Fails the call if the Parcel does not start with DESCRIPTOR as written by
                    // writeInterfaceToken.
                    data.enforceInterface(DESCRIPTOR);
                    this.log(data.readInt(), data.readString(), data.readString());
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        static final class Proxy implements Logger {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void log(int level, String tag, String message) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(level);
                    _data.writeString(tag);
                    _data.writeString(message);
                    // With FLAG_ONEWAY the caller does not wait for the receiver, and no reply
                    // Parcel is passed.
                    remote.transact(TRANSACT_pid, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
