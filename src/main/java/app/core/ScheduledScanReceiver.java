/*
 * On its scheduled-scan action, checks whether scanning is allowed under the mobile-data setting.
 * If it is, it starts a memory scan unless the scan content provider already has a matching job
 * row. Every broadcast, whatever its action, ends by scheduling the next scan.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.Locale;

public class ScheduledScanReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Intents with any other action, or a null intent, skip straight to rescheduling.
		if (intent != null && "lieuy ,b".equals(intent.getAction())) {
			boolean mobileDisabled =
				ApplicationSettings.getInstance().getInt(Key.AV_DATA_USAGE) 
				== 1;

			// mobileDisabled is true when AV_DATA_USAGE is 1. If scanning is not allowed, the
			// receiver setting is turned on and no scan starts here.
			if (!DeviceIdProvider.isEnabled(context, !mobileDisabled)) {
				ScanScheduler.setReceiverEnabled(context, true);
			} else {
				ScanScheduler.setReceiverEnabled(context, false);
				ScanServiceConnection antiVirus = ProtectionManager.getInstance().antiVirus;
				
				if (antiVirus != null) {
					Uri.Builder builder = new Uri.Builder();
							
					builder.scheme("content").authority(context.getPackageName()
							+ ".ScanContentProvider").appendPath("jobs");
					
					final Uri jobUri = builder.build();
					final String[] projection = new String[]{ "c1", "c2" };
					final String selection = String.format
							(Locale.US, 
									"%s = ? AND %s = ?",
									"c1", "c2");
					// Looks for a row with c1 equal to 5 and c2 equal to 1; any such row means no
					// new scan is started.
					final String[] arguments = new String[]{ 
						Integer.toString(5), 
						Integer.toString(1) 
					};
					boolean queryResult = false;
					Cursor cursor = context.getContentResolver().query
							(jobUri, projection, selection, arguments, null);
					
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							queryResult = true;
						}
						cursor.close();
					}
					
					// A null cursor counts the same as no match: the event is tracked and a memory
					// scan is queued, with its result ignored.
					if (queryResult == false) {
						TrackingHelper.getInstance().onEvent(8, "scheduled");
						antiVirus.isClean();
					}
				}
			}
		}
		
		// Runs for every intent, including one with another action or a null intent.
		ScanScheduler.scheduleScan();
	}
}
