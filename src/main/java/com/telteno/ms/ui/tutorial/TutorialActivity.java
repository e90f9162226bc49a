package com.telteno.ms.ui.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Tutorial entry; its pages are not part of this build, so it goes on to the main screen.
 */
public class TutorialActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		launchMain(this);
		finish();
	}

	/** Starts the app's launcher entry (which opens the main screen) on a cleared task stack. */
	public static void launchMain(Activity activity) {
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		if (intent == null) {
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
	}
}
