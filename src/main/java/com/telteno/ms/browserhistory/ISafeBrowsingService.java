/*
 * Binder interface in the AIDL layout. Stub is the service-side base: it decodes incoming
 * transactions and calls the three methods. Proxy is the client side: it encodes each call into a
 * Parcel and sends it through the remote IBinder. asInterface picks between them, returning the
 * Stub object itself in the same process and a Proxy elsewhere. Both sides must agree on the
 * descriptor and the transaction codes.
 */
package com.telteno.ms.browserhistory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of SafeBrowsingService: callback registration and the browsers it watches.
 */
public interface ISafeBrowsingService extends IInterface {

    void register(ISafeBrowsingServiceCallback callback) throws RemoteException;

    void unregister(ISafeBrowsingServiceCallback callback) throws RemoteException;

    List<String> getBrowserPackages() throws RemoteException;

    public abstract static class Stub extends Binder implements ISafeBrowsingService {
        private static final String DESCRIPTOR = "com.telteno.ms.browserhistory.ISafeBrowsingService";
        /**
         * Codes start at FIRST_CALL_TRANSACTION and follow method order; Stub and Proxy share
         * these constants, so both sides must use the same numbering.
         */
        static final int TRANSACT_register = FIRST_CALL_TRANSACTION;
        static final int TRANSACT_unregister = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACT_getBrowserPackages = FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // attachInterface lets queryLocalInterface return this Stub, which is how asInterface
            // skips the Proxy within one process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISafeBrowsingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISafeBrowsingService) {
                return (ISafeBrowsingService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without an interface check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACT_register:
                    // enforceInterface rejects a parcel whose token differs from DESCRIPTOR,
                    // matching writeInterfaceToken on the Proxy side.
                    data.enforceInterface(DESCRIPTOR);
                    register(ISafeBrowsingServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACT_unregister:
                    data.enforceInterface(DESCRIPTOR);
                    unregister(ISafeBrowsingServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACT_getBrowserPackages:
                    data.enforceInterface(DESCRIPTOR);
                    List<String> packages = getBrowserPackages();
                    reply.writeNoException();
                    // The no-exception marker goes before the list because Proxy calls
                    // readException before createStringArrayList; a different order would misread
                    // the reply.
                    reply.writeStringList(packages);
                    return true;
                default:
                    // Binder handles its own system codes here and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static final class Proxy implements ISafeBrowsingService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void callWithCallback(int code, ISafeBrowsingServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is written as a null binder rather than failing here.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 make the call synchronous, so transact blocks until the service
                    // replies.
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception that the service side wrote into the reply, so a
                    // remote failure surfaces in the caller.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool in finally, even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void register(ISafeBrowsingServiceCallback callback) throws RemoteException {
                callWithCallback(TRANSACT_register, callback);
            }

            @Override
            public void unregister(ISafeBrowsingServiceCallback callback) throws RemoteException {
                callWithCallback(TRANSACT_unregister, callback);
            }

            @Override
            public List<String> getBrowserPackages() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACT_getBrowserPackages, data, reply, 0);
                    reply.readException();
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
