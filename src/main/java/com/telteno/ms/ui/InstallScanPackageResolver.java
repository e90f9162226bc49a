/*
 * Looks up, on its own thread, the package name stored for one scan job in the app's scan content
 * provider and passes it to the listener. Start it with start(), so onResolved runs on this worker
 * thread, not the caller's thread.
 */
package com.telteno.ms.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.telteno.ms.engine.MobileSecurityApplication;

public class InstallScanPackageResolver extends Thread {
    public interface Listener {
        void onResolved(String packageName);
    }

    private final Listener listener;
    private final long jobId;

    public InstallScanPackageResolver(Listener listener, long jobId) {
        this.listener = listener;
        this.jobId = jobId;
    }

    @Override
    public void run() {
        String[] projectionFields = new String[] {
                "c9"
        };

        // The arguments fill the placeholders in order: _id is the job id, c10 must be 0 and c2
        // must be 2.
        String[] selectionArguments = new String[] {
                Long.toString(jobId),
                Integer.toString(0),
                Integer.toString(2)
        };

        Context context = MobileSecurityApplication.getAppContext();
        Uri uri = Uri.parse("content://" + context.getPackageName() +
                ".ScanContentProvider/jobs");
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(uri, projectionFields,
                "_id = ? AND c10 = ? AND c2 = ?",
                selectionArguments, null);

        // Stays null when the query gives no cursor or no row matches, and the listener receives
        // that null.
        String packageName = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first matching row is read; column 0 is c9, the only projected field.
                packageName = cursor.getString(0);
            }
            cursor.close();
        }
        listener.onResolved(packageName);
    }
}
