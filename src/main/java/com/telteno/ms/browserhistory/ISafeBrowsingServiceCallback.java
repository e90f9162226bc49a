/*
 * Carries a browser's history scan state and its count to a callback receiver over Binder.
 * asInterface returns the receiver itself when it is in the caller's process; otherwise it wraps
 * the binder in Proxy. Proxy writes the interface token, then state, then count. Stub.onTransact
 * checks the token and reads the two ints in the same order before it calls onStateChanged.
 */
package com.telteno.ms.browserhistory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback of SafeBrowsingService: the history scan state of a browser and its count.
 * One-way: the proxy does not wait for the receiver.
 */
public interface ISafeBrowsingServiceCallback extends IInterface {

    void onStateChanged(int state, int count) throws RemoteException;

    public abstract static class Stub extends Binder implements ISafeBrowsingServiceCallback {
        private static final String DESCRIPTOR = "com.telteno.ms.browserhistory.ISafeBrowsingServiceCallback";
        /**
         * This is the only call code: the proxy sends it and onTransact matches it, so both sides
         * must use the same value.
         */
        static final int TRANSACT_onStateChanged = FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISafeBrowsingServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder in the same process answers with the Stub itself, so calls go straight to
            // it without parcels.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISafeBrowsingServiceCallback) {
                return (ISafeBrowsingServiceCallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACT_onStateChanged) {
                data.enforceInterface(DESCRIPTOR);
                // Reads state before count, the order in which the proxy writes them. No reply is
                // written because the call is one-way.
                onStateChanged(data.readInt(), data.readInt());
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        static final class Proxy implements ISafeBrowsingServiceCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onStateChanged(int state, int count) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    data.writeInt(count);
                    // With a null reply and FLAG_ONEWAY, transact returns once the call is queued,
                    // so an exception thrown by the receiver never reaches this caller.
                    remote.transact(TRANSACT_onStateChanged, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
