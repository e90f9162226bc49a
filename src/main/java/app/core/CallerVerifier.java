package app.core;

import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * Checks the caller of a binder call: verified when its app is signed with this app's key.
 */
public final class CallerVerifier {
    private static final CallerVerifier INSTANCE = new CallerVerifier();

    private CallerVerifier() {
    }

    public static CallerVerifier getInstance() {
        return INSTANCE;
    }

    /** To be called on the binder thread, while the incoming call is being served. */
    public boolean isVerified() {
        int uid = Binder.getCallingUid();
        if (uid == Process.myUid()) {
            return true;
        }
        PackageManager pm = MobileSecurityApplication.getAppContext().getPackageManager();
        return pm.checkSignatures(Process.myUid(), uid) == PackageManager.SIGNATURE_MATCH;
    }
}
