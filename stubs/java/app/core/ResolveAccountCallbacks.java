// Stand-in for Play services' IResolveAccountCallbacks binder interface (no methods are called through it).
package app.core;

import android.os.IBinder;
import android.os.IInterface;

public interface ResolveAccountCallbacks extends IInterface {

    final class Stub {
        private Stub() {
        }

        public static final class Proxy extends BaseProxy implements ResolveAccountCallbacks {
            public Proxy(IBinder remote) {
                super(remote, "com.google.android.gms.common.internal.IResolveAccountCallbacks");
            }
        }
    }
}
