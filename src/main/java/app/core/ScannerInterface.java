/*
 * Declares the calls the scanner service accepts: queueing file, folder, system, quick and memory
 * scans, removing or quarantining files, scheduling, settings and credentials, notifications, and
 * registering callbacks for status, cleanup, module and log events. Stub only attaches itself
 * under a fixed descriptor and resolves a binder to the object in the same process. It defines no
 * transaction handling, so a caller must hold the local object.
 */
package app.core;

import android.app.Notification;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.telteno.ufo.ScannerModuleInfo;

import java.util.List;

/**
 * Binder interface of the scanner service (ScannerService), as bound by ScanServiceConnection.
 */
public interface ScannerInterface extends IInterface {

    boolean removeFiles(List<String> filenames) throws RemoteException;

    boolean quarantineFiles(List<String> filenames) throws RemoteException;

    /**
     * Each queue call returns a long. The jobs and callbacks in this code identify tasks by a long
     * taskId.
     */
    long queueFileScan(String path) throws RemoteException;

    long queueDirectoryScan(String path, boolean recursive) throws RemoteException;

    long queueSystemScan() throws RemoteException;

    long queueQuickScan(boolean low_priority) throws RemoteException;

    long queueMemoryScan(boolean low_priority) throws RemoteException;

    ScannerModuleInfo getModuleInfo() throws RemoteException;

    void scheduleScan(long milliseconds) throws RemoteException;

    /**
     * Status, scan and module callbacks each have a matching unregister call; registerLogger has
     * none.
     */
    boolean registerStatusCallback(ScanStatusCallback scanStatusCallback) throws RemoteException;

    void unregisterStatusCallback(ScanStatusCallback scanStatusCallback) throws RemoteException;

    boolean setBooleanSetting(String key, boolean value) throws RemoteException;

    boolean hasSetting(String key) throws RemoteException;

    void scanAt(long UnixEpochTime, boolean repeats) throws RemoteException;

    boolean setToken(String token) throws RemoteException;

    boolean setCredentials(String mail, String password) throws RemoteException;

    void cancelAllScans() throws RemoteException;

    void setLaunchIntent(Intent intent) throws RemoteException;

    boolean registerScanCallback(ScanListener scanListener) throws RemoteException;

    void unregisterScanCallback(ScanListener scanListener) throws RemoteException;

    boolean setIntSetting(int value) throws RemoteException;

    boolean setLongSetting(long maxSize) throws RemoteException;

    boolean setServerAddress(String url) throws RemoteException;

    boolean registerLogger(Logger logger) throws RemoteException;

    boolean registerModuleCallback(ScanCallback callback) throws RemoteException;

    void unregisterModuleCallback(ScanCallback callback) throws RemoteException;

    long getScanCount() throws RemoteException;

    void scheduleFileScan(long jobId) throws RemoteException;

    void setBusy(boolean b) throws RemoteException;

    boolean showNotification(Notification notif, int id) throws RemoteException;

    void refreshNotification() throws RemoteException;

    boolean setServerAddressOrKey(String value) throws RemoteException;

    /**
     * The service runs in the app's own process: asInterface hands back the local object, and
     * gives null for a binder from another process.
     */
    public abstract static class Stub extends Binder implements ScannerInterface {
        /**
         * queryLocalInterface finds the object only under this exact string, so the string must
         * match the one passed to attachInterface.
         */
        private static final String DESCRIPTOR = "com.telteno.ufo.IScannerService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ScannerInterface asInterface(IBinder obj) {
            // For a binder from another process, queryLocalInterface gives null, so the cast
            // yields null rather than a proxy.
            return obj == null ? null : (ScannerInterface) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
