/*
 * Base activity that reports its visibility to TrackingHelper and applies shared action bar and
 * navigation behavior. Each resume fires ON_SHOW and subscribes to subscription state, and each
 * pause fires ON_HIDE and unsubscribes, so the listener is registered only while the activity is
 * in the foreground. A state change sends the user to setup when UiHelper decides it is needed.
 * After creation the activity installs a custom action bar view when the theme uses the app's
 * ActionBar style, and registers itself with ActivityRegistry.
 */
package com.telteno.ms.tracking;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.UiHelper;

import app.core.ActivityHost;
import app.core.ActivityRegistry;
import app.core.LearnMoreConfig;
import app.core.SubscriptionManager;
import app.core.TimeRecord;

public abstract class TrackableActivity extends ActivityHost implements
		SubscriptionManager.StateListener {

	@Override
	public void onResume() {
		super.onResume();

		SubscriptionManager.getInstance().addListener(this);

		// DataPipelineTracker starts UpstreamTracker on the first ON_SHOW and reads this activity
		// as args[0].
		TrackingHelper.getInstance().onEvent(TrackingHelper.ON_SHOW, this);
	}

	@Override
	public void onPause() {
		TrackingHelper.getInstance().onEvent(TrackingHelper.ON_HIDE, this);

		SubscriptionManager.getInstance().removeListener(this);

	    Context ctx = MobileSecurityApplication.getAppContext();
		// On API 28 and later, when the app is background-restricted, leaving the foreground
		// finishes this activity and removes its task.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) &&
			LearnMoreConfig.isBackgroundRestricted((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE))) {
			finishAndRemoveTask();
		}

		super.onPause();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Applying custom view to ActionBar.
		TypedValue tv = new TypedValue();
		// The custom view is applied only when actionBarStyle resolves to a reference to
		// R.style.ActionBar.
		boolean hasActionBar = getTheme().resolveAttribute(
				android.R.attr.actionBarStyle, tv, true);
		TypedValue v = new TypedValue();
		boolean hasTitle = getTheme().resolveAttribute(R.attr.show_title, v,
				true);
		if (hasActionBar
				&& (tv.type == TypedValue.TYPE_REFERENCE && tv.data == R.style.ActionBar)) {
			// show_title must resolve to a boolean with non-zero data. A missing or non-boolean
			// attribute leaves the title hidden and the icon shown.
			boolean showTitle = (hasTitle
					&& v.type == TypedValue.TYPE_INT_BOOLEAN && v.data != 0);
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				LayoutInflater inflater = (LayoutInflater) this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View customView = inflater.inflate(
						R.layout.cloud_provider_actionbar, null);
				// When a title is shown, its text comes from getTitle() and the icon view is
				// hidden.
				if (showTitle) {
					TextView titleTV = (TextView) customView
							.findViewById(R.id.actionbar_title);
					titleTV.setVisibility(View.VISIBLE);
					titleTV.setText(getTitle());
					customView.findViewById(R.id.actionbar_icon).setVisibility(
							View.GONE);
				}

				ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
						ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL
								| Gravity.LEFT);

				actionBar.setCustomView(customView, lp);
				// A tap on the home-as-up arrow reaches onOptionsItemSelected as
				// android.R.id.home.
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setHomeButtonEnabled(true);
			}
		}

		// Registration happens for every activity, whether or not the custom action bar was
		// applied.
		ActivityRegistry.register(MobileSecurityApplication.getAppContext(), this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home finishes this activity rather than navigating to a parent.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onServiceStateChanged(ServiceState state, TimeRecord expiredTime) {
		UiHelper.redirectToSetupIfNeeded(this);
	}
}
