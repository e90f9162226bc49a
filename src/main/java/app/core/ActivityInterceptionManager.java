/*
 * Defines a Binder interface through which a client in another process controls activity
 * interception: callback registration, a timeout value, monitoring and suppression switches,
 * clearing, resetting and an activity query. Stub is the service-side base class. Its onTransact
 * checks the interface token, unpacks the arguments, calls the abstract method a subclass
 * implements and writes back the result. Proxy is the client side. Each of its methods packs the
 * token and arguments into a Parcel, sends a blocking transaction to the remote binder and unpacks
 * the reply. Both sides must agree on the descriptor text, the TRANSACTION_ codes and the order in
 * which each call writes and reads its values.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for managing activity interception.
 */
public interface ActivityInterceptionManager extends IInterface {
    
	public abstract class Stub extends Binder implements ActivityInterceptionManager {
		
		/**
		 * Interface token. The Proxy writes the same text literally, so the two must change
		 * together or every enforceInterface check fails.
		 */
		private static final String DESCRIPTOR = "com.telteno.activitymonitor.IActivityInterceptionManager";

		public Stub() {
			// attachInterface registers this object under DESCRIPTOR, so a queryLocalInterface
			// call in the same process returns this object directly instead of a Proxy.
			attachInterface(this, DESCRIPTOR);
		}
		
		@Override
        public IBinder asBinder() {
            // The service side hands out itself, while the Proxy returns the remote binder it
            // wraps.
            return this;
        }
		
		@Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
	            // The framework uses this meta-transaction to ask for the interface name. It
	            // carries no token, so it is answered before any enforceInterface check.
	            case INTERFACE_TRANSACTION:
	                reply.writeString(DESCRIPTOR);
	                return true;
            
	            case TRANSACTION_removeCallback: {
	                // enforceInterface reads the token the Proxy wrote first and throws when it
	                // does not match DESCRIPTOR, which keeps the reads below aligned with what was
	                // written.
	                data.enforceInterface(DESCRIPTOR);
	                InterceptionCallback _arg0;
	                // A null binder from the caller arrives here as a null callback, so
	                // removeCallback implementations must handle null.
	                _arg0 = InterceptionCallback.Stub.asInterface(data.readStrongBinder());
	                boolean _result = this.removeCallback(_arg0);
	                // writeNoException must come before the result because the Proxy calls
	                // readException before readInt.
	                reply.writeNoException();
	                // Booleans cross the binder as int 1 or 0, and the Proxy turns any non-zero
	                // value back into true.
	                reply.writeInt(_result ? 1 : 0);
	                return true;
	            }
	            case TRANSACTION_addCallback: {
	                data.enforceInterface(DESCRIPTOR);
	                InterceptionCallback _arg0;
	                _arg0 = InterceptionCallback.Stub.asInterface(data.readStrongBinder());
	                boolean _result = this.addCallback(_arg0);
	                reply.writeNoException();
	                reply.writeInt(_result ? 1 : 0);
	                return true;
	            }
	            case TRANSACTION_setTimeout: {
	                data.enforceInterface(DESCRIPTOR);
	                int _arg0;
	                _arg0 = data.readInt();
	                this.setTimeout(_arg0);
	                reply.writeNoException();
	                return true;
	            }
	            case TRANSACTION_setMonitoring: {
	                data.enforceInterface(DESCRIPTOR);
	                boolean _arg0;
	                // Any non-zero int counts as true, matching the 1 or 0 the Proxy writes.
	                _arg0 = (0 != data.readInt());
	                this.setMonitoring(_arg0);
	                reply.writeNoException();
	                return true;
	            }
	            case TRANSACTION_setSuppressed: {
	                data.enforceInterface(DESCRIPTOR);
	                boolean _arg0;
	                _arg0 = (0 != data.readInt());
	                this.setSuppressed(_arg0);
	                reply.writeNoException();
	                return true;
	            }
	            case TRANSACTION_clearAll: {
	                data.enforceInterface(DESCRIPTOR);
	                // The parcel carries only the token here, with no arguments to read.
	                this.clearAll();
	                reply.writeNoException();
	                return true;
	            }
	            case TRANSACTION_reset: {
	                data.enforceInterface(DESCRIPTOR);
	                this.reset();
	                reply.writeNoException();
	                return true;
	            }
	            case TRANSACTION_isActive: {
	                data.enforceInterface(DESCRIPTOR);
	                boolean _result = this.isActive();
	                reply.writeNoException();
	                reply.writeInt(_result ? 1 : 0);
	                return true;
	            }
            }
            
            // Codes not matched above, including unknown ones, fall through to the default Binder
            // handling.
            return super.onTransact(code, data, reply, flags);
        }
		
		
		/**
		 * Client-side wrapper around a binder from the service process. It holds no state besides
		 * that reference.
		 */
		static final class Proxy implements ActivityInterceptionManager {
            private IBinder remote;
            
            Proxy(IBinder binder) {
                remote = binder;
            }
            
            @Override
            public final IBinder asBinder() {
                return remote;
            }
            
            @Override
            public final boolean removeCallback(InterceptionCallback listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;

                try {
                    // This is the same text as DESCRIPTOR, and the Stub rejects the call if the
                    // two differ.
                    _data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    // A null listener is sent as a null binder rather than causing an exception on
                    // this side.
                    _data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    // Flags 0 makes this a two-way call, so the calling thread blocks until the
                    // service has replied.
                    remote.transact(TRANSACTION_removeCallback, _data, _reply, 0);
                    // readException rethrows an exception the Stub reported in place of
                    // writeNoException. It must run before readInt so the reply is read from the
                    // right position.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    // Recycled in finally so the pooled parcels are returned even when transact or
                    // readException throws. The result has already been read at this point.
                    _reply.recycle();
                    _data.recycle();
                }
                
                return _result;
            }
            
            @Override
            public final boolean addCallback(InterceptionCallback listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                
                try {
                    _data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    _data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_addCallback, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                
                return _result;
            }
            
            @Override
            public final void setTimeout(int centisec) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                
                try {
                    _data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    // The int is passed through unchanged; its meaning and range are decided by
                    // the service implementation.
                    _data.writeInt(centisec);
                    remote.transact(TRANSACTION_setTimeout, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            @Override
            public final void setMonitoring(boolean enabled) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                
                try {
                    _data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    // Encoded as 1 or 0, and the Stub decodes it with a non-zero test.
                    _data.writeInt(enabled ? 1 : 0);
                    remote.transact(TRANSACTION_setMonitoring, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            @Override
            public final void setSuppressed(boolean suppressed) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                
                try {
                    _data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    _data.writeInt(suppressed ? 1 : 0);
                    remote.transact(TRANSACTION_setSuppressed, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            @Override
            public final void clearAll() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                
                try {
                    _data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    // No payload follows the token.
                    remote.transact(TRANSACTION_clearAll, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            @Override
            public final void reset() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                
                try {
                    _data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    remote.transact(TRANSACTION_reset, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            @Override
            public final boolean isActive() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                
                try {
                    _data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    remote.transact(TRANSACTION_isActive, _data, _reply, 0);
                    _reply.readException();
                    // A missing or zero int in the reply reads as false.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                
                return _result;
            }
        }
    }
	
	/**
	 * Wire codes start at FIRST_CALL_TRANSACTION and count up. The Stub switch and the Proxy calls
	 * both use them, so a peer with a different numbering would run the wrong method. Append new
	 * codes instead of renumbering.
	 */
	static final int TRANSACTION_removeCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
	static final int TRANSACTION_addCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
	static final int TRANSACTION_setTimeout = (IBinder.FIRST_CALL_TRANSACTION + 2);
	static final int TRANSACTION_setMonitoring = (IBinder.FIRST_CALL_TRANSACTION + 3);
	static final int TRANSACTION_setSuppressed = (IBinder.FIRST_CALL_TRANSACTION + 4);
	static final int TRANSACTION_clearAll = (IBinder.FIRST_CALL_TRANSACTION + 5);
	static final int TRANSACTION_reset = (IBinder.FIRST_CALL_TRANSACTION + 6);
	static final int TRANSACTION_isActive = (IBinder.FIRST_CALL_TRANSACTION + 7);

	/**
	 * On the proxy side a RemoteException means the transaction itself failed, for example because
	 * the service process has died.
	 */
	public boolean removeCallback(InterceptionCallback listener) throws RemoteException;

	public boolean addCallback(InterceptionCallback listener) throws RemoteException;

	public void setTimeout(int centisec) throws RemoteException;

	public void setMonitoring(boolean enabled) throws RemoteException;

	public void setSuppressed(boolean suppressed) throws RemoteException;
	
	public void clearAll() throws RemoteException;
	
	public void reset() throws RemoteException;
	
	public boolean isActive() throws RemoteException;
}
