package app.core;

import android.os.IBinder;
import android.os.RemoteException;

/**
 * Settings side of the scanner service bound as UltralightService; a view of ScannerInterface
 * (setFlag is its setBooleanSetting).
 */
public interface RemoteSettings {
    void setFlag(String key, boolean value) throws RemoteException;

    /** The scanner keeps no timeout setting: accepted and left without effect. */
    void setTimeout(long timeout) throws RemoteException;

    final class Stub {
        private Stub() {
        }

        public static RemoteSettings asInterface(IBinder binder) {
            final ScannerInterface scanner = ScannerInterface.Stub.asInterface(binder);
            if (scanner == null) {
                return null;
            }
            return new RemoteSettings() {
                @Override
                public void setFlag(String key, boolean value) throws RemoteException {
                    scanner.setBooleanSetting(key, value);
                }

                @Override
                public void setTimeout(long timeout) {
                }
            };
        }
    }
}
