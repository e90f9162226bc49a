// Stand-in for Play services' IAccountAccessor binder interface (no methods are called through it).
package app.core;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Wraps a binder, reusing the local object when it is registered under DESCRIPTOR.
 */
public interface AccountAccessor extends IInterface {
    String DESCRIPTOR = "com.google.android.gms.common.internal.IAccountAccessor";

    final class Stub {
        private Stub() {
        }

        public static AccountAccessor asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AccountAccessor) {
                return (AccountAccessor) local;
            }
            return new AccountAccessor() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }
    }
}
