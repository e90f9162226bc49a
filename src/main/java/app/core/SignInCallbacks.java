/*
 * Defines the binder interface for five sign-in callbacks and both of its sides. Stub.asInterface
 * turns an IBinder into a callable SignInCallbacks. Stub.dispatchTransaction unpacks incoming
 * calls by transaction code and invokes the matching local method, and Proxy packs outgoing calls.
 * Each callback uses one fixed code on both sides: 3 resolve account, 4 sign out, 6 revoke access,
 * 7 sign-in complete and 8 sign-in response. Changing a code or an argument order on one side
 * therefore needs the same change on the other.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.AuthAccountResult;
import com.google.android.gms.signin.internal.SignInResponse;

public interface SignInCallbacks extends IInterface {

    abstract class Stub extends BaseStub implements SignInCallbacks {

        public Stub() {
            super("com.google.android.gms.signin.internal.ISignInCallbacks");
        }

        /**
         * Returns null for a null binder. When the binder's local interface already implements
         * SignInCallbacks, that object is used directly; otherwise calls go through a new Proxy.
         */
        public static SignInCallbacks asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.signin.internal.ISignInCallbacks");
            if (iInterface instanceof SignInCallbacks) {
                return (SignInCallbacks) iInterface;
            }
            return new Proxy(binder);
        }

        /**
         * Reads arguments in the order the Proxy writes them. Java evaluates arguments left to
         * right, so the two reads in codes 3 and 7 follow the parameter order. Any other code
         * returns false without writing to the reply.
         */
        @Override // app.core.BaseStub
        public boolean dispatchTransaction(int code, Parcel in, Parcel out, int flags) throws RemoteException {
            switch (code) {
                case 3:
                    onResolveAccount(ParcelCodec.readParcelable(in, ConnectionResult.CREATOR), ParcelCodec.readParcelable(in, AuthAccountResult.CREATOR));
                    break;
                case 4:
                    onSignOut(ParcelCodec.readParcelable(in, Status.CREATOR));
                    break;
                case 6:
                    onRevokeAccess(ParcelCodec.readParcelable(in, Status.CREATOR));
                    break;
                case 7:
                    onSignInComplete(ParcelCodec.readParcelable(in, Status.CREATOR), ParcelCodec.readParcelable(in, GoogleSignInAccount.CREATOR));
                    break;
                case 8:
                    onSignInResponse(ParcelCodec.readParcelable(in, SignInResponse.CREATOR));
                    break;
                default:
                    return false;
            }
            // Reached only when the callback returns normally; if it throws, the exception
            // propagates and this marker is never written.
            out.writeNoException();
            return true;
        }

        /**
         * Client side. Each method gets a data parcel from obtainData, writes its arguments in
         * parameter order, and sends the parcel with the code that the Stub switch expects for
         * that callback.
         */
        public static final class Proxy extends BaseProxy implements SignInCallbacks {
            Proxy(IBinder iBinder) {
                super(iBinder, "com.google.android.gms.signin.internal.ISignInCallbacks");
            }

            @Override // app.core.SignInCallbacks
            public final void onRevokeAccess(Status status) throws RemoteException {
                Parcel data = obtainData();
                ParcelCodec.writeParcelable(data, status);
                transact(6, data);
            }

            @Override // app.core.SignInCallbacks
            public final void onSignInComplete(Status status, GoogleSignInAccount googleSignInAccount) throws RemoteException {
                Parcel data = obtainData();
                ParcelCodec.writeParcelable(data, status);
                ParcelCodec.writeParcelable(data, googleSignInAccount);
                transact(7, data);
            }

            @Override // app.core.SignInCallbacks
            public final void onSignOut(Status status) throws RemoteException {
                Parcel data = obtainData();
                ParcelCodec.writeParcelable(data, status);
                transact(4, data);
            }

            @Override // app.core.SignInCallbacks
            public final void onResolveAccount(ConnectionResult connectionResult, AuthAccountResult authAccountResult) throws RemoteException {
                Parcel data = obtainData();
                ParcelCodec.writeParcelable(data, connectionResult);
                ParcelCodec.writeParcelable(data, authAccountResult);
                transact(3, data);
            }

            @Override // app.core.SignInCallbacks
            public final void onSignInResponse(SignInResponse signInResponse) throws RemoteException {
                Parcel data = obtainData();
                ParcelCodec.writeParcelable(data, signInResponse);
                transact(8, data);
            }
        }
    }

    void onResolveAccount(ConnectionResult connectionResult, AuthAccountResult authAccountResult) throws RemoteException;

    void onRevokeAccess(Status status) throws RemoteException;

    void onSignInComplete(Status status, GoogleSignInAccount googleSignInAccount) throws RemoteException;

    void onSignInResponse(SignInResponse signInResponse) throws RemoteException;

    void onSignOut(Status status) throws RemoteException;
}
