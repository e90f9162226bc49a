/*
 * Lets another process ask ApplicationSettingsService whether browsing history should be cleared,
 * and get back a boolean. A caller turns the service binder into this interface with asInterface.
 * In the same process that is the local Stub; otherwise it is Proxy, which writes the interface
 * token, sends a blocking transaction and reads the reply. Stub.onTransact checks the token, calls
 * the implementation and writes the answer back.
 */
package com.telteno.ms.settings;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of ApplicationSettingsService, for the app's other processes.
 */
public interface IApplicationSettings extends IInterface {

    boolean shouldClearBrowsingHistory() throws RemoteException;

    abstract class Stub extends Binder implements IApplicationSettings {
        private static final String DESCRIPTOR = "com.telteno.ms.settings.IApplicationSettings";
        /**
         * Proxy and onTransact share this call code. Any code the Stub does not match goes to
         * Binder's own handling.
         */
        static final int TRANSACTION_shouldClearBrowsingHistory = FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IApplicationSettings asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IApplicationSettings) {
                return (IApplicationSettings) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_shouldClearBrowsingHistory) {
                data.enforceInterface(DESCRIPTOR);
                boolean result = shouldClearBrowsingHistory();
                // The no-exception marker must come before the result, because the proxy's
                // readException reads it first.
                reply.writeNoException();
                // The boolean travels as an int: 1 for true, 0 for false.
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements IApplicationSettings {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean shouldClearBrowsingHistory() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous, so transact waits until the service has
                    // filled the reply.
                    remote.transact(TRANSACTION_shouldClearBrowsingHistory, data, reply, 0);
                    // Rethrows here any exception the service side wrote into the reply, before
                    // the result is read.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
