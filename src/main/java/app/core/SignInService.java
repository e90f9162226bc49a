/*
 * Defines the binder interface of the sign-in service and both of its sides: Stub receives
 * transactions and calls the local implementation, and Proxy sends them. Eleven methods share one
 * code table: 2 signIn, 3 onCheckServerAuth, 4 setTokenRequired, 5 resolveAccount, 7
 * requestSessionState, 8 resolveAccountInfo, 9 saveDefaultAccount, 10 recordConsent, 11
 * registerCallbacks, 12 authenticate and 13 setOfflineMode. Callback arguments travel as binders
 * and are turned back into interface objects on arrival. The Stub writes nothing to the reply
 * beyond the no-exception marker.
 */
package app.core;

import android.accounts.Account;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.AuthAccountRequest;
import com.google.android.gms.common.internal.ResolveAccountRequest;
import com.google.android.gms.signin.internal.CheckServerAuthResult;
import com.google.android.gms.signin.internal.RecordConsentRequest;
import com.google.android.gms.signin.internal.SignInRequest;

public interface SignInService extends IInterface {

    abstract class Stub extends BaseStub implements SignInService {

        public Stub() {
            super("com.google.android.gms.signin.internal.ISignInService");
        }

        @Override // app.core.BaseStub
        public boolean dispatchTransaction(int code, Parcel in, Parcel out, int flags) throws RemoteException {
            switch (code) {
                case 2:
                    signIn(ParcelCodec.readParcelable(in, AuthAccountRequest.CREATOR), SignInCallbacks.Stub.asInterface(in.readStrongBinder()));
                    break;
                case 3:
                    onCheckServerAuth(ParcelCodec.readParcelable(in, CheckServerAuthResult.CREATOR));
                    break;
                case 4:
                    setTokenRequired(ParcelCodec.readBoolean(in));
                    break;
                // Builds the ResolveAccountCallbacks by hand with the same rule as asInterface. No
                // binder gives null, a local object implementing the interface under its
                // descriptor is used directly, and anything else is wrapped in a Proxy.
                case 5: {
                    ResolveAccountRequest resolveAccountRequest = ParcelCodec.readParcelable(in, ResolveAccountRequest.CREATOR);
                    IBinder strongBinder = in.readStrongBinder();
                    ResolveAccountCallbacks callbacks;
                    if (strongBinder == null) {
                        callbacks = null;
                    } else {
                        IInterface queryLocalInterface = strongBinder.queryLocalInterface("com.google.android.gms.common.internal.IResolveAccountCallbacks");
                        callbacks = queryLocalInterface instanceof ResolveAccountCallbacks ? (ResolveAccountCallbacks) queryLocalInterface : new ResolveAccountCallbacks.Stub.Proxy(strongBinder);
                    }
                    resolveAccount(resolveAccountRequest, callbacks);
                    break;
                }
                // The int is passed through as read, so any value reaches requestSessionState.
                case 7:
                    requestSessionState(in.readInt());
                    break;
                // Reads the int, then the Account, then the callback binder, matching the write
                // order in the Proxy's resolveAccountInfo.
                case 8:
                    resolveAccountInfo(in.readInt(), ParcelCodec.readParcelable(in, Account.CREATOR), SignInCallbacks.Stub.asInterface(in.readStrongBinder()));
                    break;
                case 9:
                    saveDefaultAccount(AccountAccessor.Stub.asInterface(in.readStrongBinder()), in.readInt(), ParcelCodec.readBoolean(in));
                    break;
                case 10:
                    recordConsent(ParcelCodec.readParcelable(in, RecordConsentRequest.CREATOR), SignInCallbacks.Stub.asInterface(in.readStrongBinder()));
                    break;
                case 11:
                    registerCallbacks(SignInCallbacks.Stub.asInterface(in.readStrongBinder()));
                    break;
                case 12:
                    authenticate(ParcelCodec.readParcelable(in, SignInRequest.CREATOR), SignInCallbacks.Stub.asInterface(in.readStrongBinder()));
                    break;
                case 13:
                    setOfflineMode(ParcelCodec.readBoolean(in));
                    break;
                default:
                    return false;
            }
            // Reached only when the called method returns normally, and the reply then carries
            // just the no-exception marker.
            out.writeNoException();
            return true;
        }

        /**
         * Each method takes a fresh data parcel from obtainData and writes its arguments in
         * parameter order, with interface arguments written as strong binders. It then sends the
         * parcel with its code through transact.
         */
        public static final class Proxy extends BaseProxy implements SignInService {
            Proxy(IBinder iBinder) {
                super(iBinder, "com.google.android.gms.signin.internal.ISignInService");
            }

            @Override // app.core.SignInService
            public final void signIn(AuthAccountRequest authAccountRequest, SignInCallbacks signInCallbacks) throws RemoteException {
                Parcel data = obtainData();
                ParcelCodec.writeParcelable(data, authAccountRequest);
                ParcelCodec.writeStrongInterface(data, signInCallbacks);
                transact(2, data);
            }

            @Override // app.core.SignInService
            public final void recordConsent(RecordConsentRequest recordConsentRequest, SignInCallbacks signInCallbacks) throws RemoteException {
                Parcel data = obtainData();
                ParcelCodec.writeParcelable(data, recordConsentRequest);
                ParcelCodec.writeStrongInterface(data, signInCallbacks);
                transact(10, data);
            }

            /**
             * Sent as code 4, and the Stub reads the value back with ParcelCodec.readBoolean.
             */
            @Override // app.core.SignInService
            public final void setTokenRequired(boolean z) throws RemoteException {
                Parcel data = obtainData();
                ParcelCodec.writeBoolean(data, z);
                transact(4, data);
            }

            @Override // app.core.SignInService
            public final void requestSessionState(int sessionState) throws RemoteException {
                Parcel data = obtainData();
                data.writeInt(sessionState);
                transact(7, data);
            }

            @Override // app.core.SignInService
            public final void authenticate(SignInRequest signInRequest, SignInCallbacks signInCallbacks) throws RemoteException {
                Parcel data = obtainData();
                ParcelCodec.writeParcelable(data, signInRequest);
                ParcelCodec.writeStrongInterface(data, signInCallbacks);
                transact(12, data);
            }

            @Override // app.core.SignInService
            public final void setOfflineMode(boolean offlineMode) throws RemoteException {
                Parcel data = obtainData();
                ParcelCodec.writeBoolean(data, offlineMode);
                transact(13, data);
            }

            /**
             * The int is written first, so it must stay first in the Stub's read order for code 8.
             */
            @Override // app.core.SignInService
            public final void resolveAccountInfo(int i, Account account, SignInCallbacks signInCallbacks) throws RemoteException {
                Parcel data = obtainData();
                data.writeInt(i);
                ParcelCodec.writeParcelable(data, account);
                ParcelCodec.writeStrongInterface(data, signInCallbacks);
                transact(8, data);
            }

            @Override // app.core.SignInService
            public final void resolveAccount(ResolveAccountRequest resolveAccountRequest, ResolveAccountCallbacks callbacks) throws RemoteException {
                Parcel data = obtainData();
                ParcelCodec.writeParcelable(data, resolveAccountRequest);
                ParcelCodec.writeStrongInterface(data, callbacks);
                transact(5, data);
            }

            /**
             * Writes the accessor binder before the int and the boolean, the order in which case 9
             * reads them.
             */
            @Override // app.core.SignInService
            public final void saveDefaultAccount(AccountAccessor accountAccessor, int i, boolean z) throws RemoteException {
                Parcel data = obtainData();
                ParcelCodec.writeStrongInterface(data, accountAccessor);
                data.writeInt(i);
                ParcelCodec.writeBoolean(data, z);
                transact(9, data);
            }

            @Override // app.core.SignInService
            public final void registerCallbacks(SignInCallbacks signInCallbacks) throws RemoteException {
                Parcel data = obtainData();
                ParcelCodec.writeStrongInterface(data, signInCallbacks);
                transact(11, data);
            }

            @Override // app.core.SignInService
            public final void onCheckServerAuth(CheckServerAuthResult checkServerAuthResult) throws RemoteException {
                Parcel data = obtainData();
                ParcelCodec.writeParcelable(data, checkServerAuthResult);
                transact(3, data);
            }
        }
    }

    /**
     * Every method below declares RemoteException. On the Stub side these methods are called with
     * values the dispatch switch has already unpacked.
     */
    void authenticate(SignInRequest signInRequest, SignInCallbacks signInCallbacks) throws RemoteException;

    void onCheckServerAuth(CheckServerAuthResult checkServerAuthResult) throws RemoteException;

    void recordConsent(RecordConsentRequest recordConsentRequest, SignInCallbacks signInCallbacks) throws RemoteException;

    void registerCallbacks(SignInCallbacks signInCallbacks) throws RemoteException;

    void requestSessionState(int sessionState) throws RemoteException;

    /**
     * callbacks is null when the sender supplied no binder for code 5.
     */
    void resolveAccount(ResolveAccountRequest resolveAccountRequest, ResolveAccountCallbacks callbacks) throws RemoteException;

    /**
     * The int is carried as is, with no range check on either side.
     */
    void resolveAccountInfo(int i, Account account, SignInCallbacks signInCallbacks) throws RemoteException;

    void saveDefaultAccount(AccountAccessor accountAccessor, int i, boolean z) throws RemoteException;

    void setOfflineMode(boolean offlineMode) throws RemoteException;

    void setTokenRequired(boolean tokenRequired) throws RemoteException;

    void signIn(AuthAccountRequest authAccountRequest, SignInCallbacks signInCallbacks) throws RemoteException;
}
