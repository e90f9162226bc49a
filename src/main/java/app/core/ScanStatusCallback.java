/*
 * Reports scan progress across processes over Binder through seven one-way events: file started,
 * file scanned, state change, infection, completion, progress and threat found. A sender uses
 * asInterface to get an object, which is either the local Stub or a Proxy. Proxy writes the
 * interface token and then the arguments into a Parcel and sends it under that event's call code.
 * Stub.onTransact checks the token, reads the arguments in the same order and calls the matching
 * method. The two sides work together only while each event's call code and argument order match
 * in both.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.telteno.ufo.Infection;

public interface ScanStatusCallback extends IInterface {

    void onFileStarted(String path, long timestamp) throws RemoteException;

    void onFileScanned(String path, int fileResult, long timestamp) throws RemoteException;

    void onStateChanged(int state, long timestamp) throws RemoteException;

    void onInfection(Infection infection, long timestamp) throws RemoteException;

    void onCompleted(int totalResult, long timestamp) throws RemoteException;

    void onProgress(int totalFiles, int finishedFiles, long timestamp) throws RemoteException;

    void onThreatFound(String filePath, int severity, long timestamp) throws RemoteException;

    /**
     * A receiver subclasses Stub and implements the seven methods. The constructor registers the
     * object under DESCRIPTOR so that asInterface and queryLocalInterface can find it.
     */
    public abstract static class Stub extends Binder implements ScanStatusCallback {
        private static final String DESCRIPTOR = "com.telteno.ufo.IScanStatusCallback";

        /**
         * The call codes do not follow the order in which the methods are declared. For example,
         * onStateChanged is FIRST_CALL_TRANSACTION + 0 and onFileStarted is + 3, so renumbering
         * one code means changing both Proxy and onTransact.
         */
        static final int TRANSACT_onFileStarted = (FIRST_CALL_TRANSACTION + 3);

        static final int TRANSACT_onFileScanned = (FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACT_onStateChanged = (FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACT_onInfection = (FIRST_CALL_TRANSACTION + 4);

        static final int TRANSACT_onCompleted = (FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACT_onProgress = (FIRST_CALL_TRANSACTION + 6);

        static final int TRANSACT_onThreatFound = (FIRST_CALL_TRANSACTION + 5);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. In the same process, queryLocalInterface finds the
         * registered Stub and calls skip Parcels entirely.
         */
        public static ScanStatusCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if ((iInterface != null) && iInterface instanceof ScanStatusCallback) {
                return (ScanStatusCallback) iInterface;
            }
            // A binder from another process, or one registered under another descriptor, is
            // wrapped in a Proxy that marshals every call.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION lets the other side ask for DESCRIPTOR so it can check
                // which interface it is talking to.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACT_onStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onStateChanged(data.readInt(), data.readLong());
                    return true;
                }
                case TRANSACT_onCompleted: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onCompleted(data.readInt(), data.readLong());
                    return true;
                }
                case TRANSACT_onFileScanned: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onFileScanned(data.readString(), data.readInt(), data.readLong());
                    return true;
                }
                case TRANSACT_onFileStarted: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onFileStarted(data.readString(), data.readLong());
                    return true;
                }
                case TRANSACT_onInfection: {
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int of 0 means the infection was null. Any other value means an
                    // Infection parcel follows, and the timestamp is read after it.
                    this.onInfection(((0 != data.readInt()) ? Infection.CREATOR.createFromParcel(data) : null),
                            data.readLong());
                    return true;
                }
                case TRANSACT_onThreatFound: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onThreatFound(data.readString(), data.readInt(), data.readLong());
                    return true;
                }
                case TRANSACT_onProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onProgress(data.readInt(), data.readInt(), data.readLong());
                    return true;
                }
            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Holds the remote binder and turns each interface call into one Binder transaction.
         */
        static final class Proxy implements ScanStatusCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onFileStarted(String path, long timestamp) throws RemoteException {
                // Parcels come from a shared pool, and the finally block returns this one even
                // when transact throws.
                Parcel data_to_send = Parcel.obtain();
                try {
                    data_to_send.writeInterfaceToken(DESCRIPTOR);
                    data_to_send.writeString(path);
                    data_to_send.writeLong(timestamp);
                    // One-way calls return as soon as the data is queued. The receiver's
                    // exceptions do not reach the caller, and remote events may arrive in an order
                    // that differs from the calls.
                    remote.transact(TRANSACT_onFileStarted, data_to_send, null, FLAG_ONEWAY);
                } finally {
                    data_to_send.recycle();
                }
            }

            @Override
            public void onFileScanned(String path, int fileResult, long timestamp) throws RemoteException {
                Parcel data_to_send = Parcel.obtain();
                try {
                    data_to_send.writeInterfaceToken(DESCRIPTOR);
                    data_to_send.writeString(path);
                    data_to_send.writeInt(fileResult);
                    data_to_send.writeLong(timestamp);
                    remote.transact(TRANSACT_onFileScanned, data_to_send, null, FLAG_ONEWAY);
                } finally {
                    data_to_send.recycle();
                }
            }

            @Override
            public void onStateChanged(int state, long timestamp) throws RemoteException {
                Parcel data_to_send = Parcel.obtain();
                try {
                    data_to_send.writeInterfaceToken(DESCRIPTOR);
                    data_to_send.writeInt(state);
                    data_to_send.writeLong(timestamp);
                    remote.transact(TRANSACT_onStateChanged, data_to_send, null, FLAG_ONEWAY);
                } finally {
                    data_to_send.recycle();
                }
            }

            @Override
            public void onInfection(Infection infection, long timestamp) throws RemoteException {
                Parcel data_to_send = Parcel.obtain();
                try {
                    data_to_send.writeInterfaceToken(DESCRIPTOR);
                    // Writes a 1 or 0 presence marker so that onTransact knows whether to read an
                    // Infection. For example, a null infection sends [token, 0, timestamp].
                    if (infection != null) {
                        data_to_send.writeInt(1);
                        infection.writeToParcel(data_to_send, 0);
                    } else {
                        data_to_send.writeInt(0);
                    }
                    data_to_send.writeLong(timestamp);
                    remote.transact(TRANSACT_onInfection, data_to_send, null, FLAG_ONEWAY);
                } finally {
                    data_to_send.recycle();
                }
            }

            @Override
            public void onCompleted(int totalResult, long timestamp) throws RemoteException {
                Parcel data_to_send = Parcel.obtain();
                try {
                    data_to_send.writeInterfaceToken(DESCRIPTOR);
                    data_to_send.writeInt(totalResult);
                    data_to_send.writeLong(timestamp);
                    remote.transact(TRANSACT_onCompleted, data_to_send, null, FLAG_ONEWAY);
                } finally {
                    data_to_send.recycle();
                }
            }

            @Override
            public void onProgress(int current, int total, long timestamp) throws RemoteException {
                Parcel data_to_send = Parcel.obtain();
                try {
                    data_to_send.writeInterfaceToken(DESCRIPTOR);
                    // The two ints are written in the order of the parameters, and onTransact
                    // passes them on in that same order as the first and second int.
                    data_to_send.writeInt(current);
                    data_to_send.writeInt(total);
                    data_to_send.writeLong(timestamp);
                    remote.transact(TRANSACT_onProgress, data_to_send, null, FLAG_ONEWAY);
                } finally {
                    data_to_send.recycle();
                }
            }

            @Override
            public void onThreatFound(String filePath, int severity, long timestamp) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(filePath);
                    data.writeInt(severity);
                    data.writeLong(timestamp);
                    remote.transact(TRANSACT_onThreatFound, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
