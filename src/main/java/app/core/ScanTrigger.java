/*
 * Each constant holds an enabled flag, set through setEnabled, and pushes it out in
 * notifyListener. Four of them pass it to the scanner callback as a boolean setting under their
 * own key, skipping a null callback, while DOWNLOAD_SCAN turns watching of the download folder on
 * or off. SCHEDULED_SCAN does nothing in notifyListener and instead uses trigger to schedule or
 * cancel the scan alarm; for every other constant trigger does nothing. setEnabled must run before
 * notifyListener or trigger for a new value to take effect.
 */
package app.core;

import android.os.RemoteException;

public enum ScanTrigger {
    BOOT_SCAN((byte) 0) {
        @Override
        final void notifyListener(ScannerInterface scanCallback) throws RemoteException {
            if (scanCallback != null) {
                scanCallback.setBooleanSetting("ULSETT_a11", this.enabled);
            }
        }
    },
    SD_CARD_SCAN((byte) 0) {
        @Override
        final void notifyListener(ScannerInterface scanCallback) throws RemoteException {
            if (scanCallback != null) {
                scanCallback.setBooleanSetting("ULSETT_a2", this.enabled);
            }
        }
    },
    ON_INSTALL_SCAN((byte) 0) {
        @Override
        final void notifyListener(ScannerInterface scanCallback) throws RemoteException {
            if (scanCallback != null) {
                scanCallback.setBooleanSetting("ULSETT_a1", this.enabled);
            }
        }
    },
    DOWNLOAD_SCAN((byte) 0) {
        @Override
        final void notifyListener(ScannerInterface scanCallback) {
            DownloadFolderObserver.getInstance().setWatching(this.enabled);
        }
    },
    SCHEDULED_SCAN((byte) 0) {
        @Override
        final void notifyListener(ScannerInterface scanCallback) {
        }

        @Override
        public final void trigger() {
            if (this.enabled) {
                ScanScheduler.scheduleScan();
            } else {
                ScanScheduler.cancelScanAlarm();
            }
        }
    },
    ALLOW_MOBILE_DATA((byte) 0) {
        @Override
        final void notifyListener(ScannerInterface scanCallback) throws RemoteException {
            if (scanCallback != null) {
                scanCallback.setBooleanSetting("ULSETT_a3", this.enabled);
            }
        }
    };

    /**
     * Starts as false for every constant until setEnabled is called.
     */
    protected boolean enabled;

    abstract void notifyListener(ScannerInterface scanCallback) throws RemoteException;

    ScanTrigger() {
    }

    ScanTrigger(byte b) {
        this();
    }

    final void setEnabled(boolean z) {
        this.enabled = z;
    }

    public void trigger() {
    }
}
