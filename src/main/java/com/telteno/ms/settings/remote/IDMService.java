/*
 * Binder interface with a single one-way call that carries an XML request and a request code. Stub
 * is the receiving side: its constructor attaches the descriptor, and onTransact checks the token,
 * then reads the string and the int in the same order that Proxy writes them before calling
 * receiveXmlRequest. Proxy is the sending side: it writes the token, the string and the int into a
 * parcel and transacts with code 1.
 */
package com.telteno.ms.settings.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDMService extends IInterface {
    void receiveXmlRequest(String xml, int requestCode) throws RemoteException;

    public static abstract class Stub extends Binder implements IDMService {
        static class Proxy implements IDMService {
            public IBinder asBinder() {
                return null;
            }

            public final void receiveXmlRequest(String xml, int requestCode)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.ms.settings.remote.IDMService");
                    data.writeString(xml);
                    data.writeInt(requestCode);
                    // FLAG_ONEWAY with a null reply parcel means the call returns without waiting
                    // for the receiver.
                    asBinder().transact(1, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The parcel is recycled even if transact throws.
                    data.recycle();
                }
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface throws when the token does not match, so only parcels
                    // written with this descriptor reach receiveXmlRequest.
                    data.enforceInterface("com.telteno.ms.settings.remote.IDMService");
                    receiveXmlRequest(data.readString(), data.readInt());
                    return true;
                // This code is answered by writing the descriptor string into the reply.
                case 1598968902:
                    reply.writeString("com.telteno.ms.settings.remote.IDMService");
                    return true;
                default:
                    // Any other code falls through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public Stub() {
            attachInterface(this, "com.telteno.ms.settings.remote.IDMService");
        }
    }
}
