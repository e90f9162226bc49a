/*
 * Shows the installed apps as a checkable list so a parent can set each app's policy, either
 * blocking apps or choosing which apps get daily time limits, depending on an intent extra read in
 * onCreate. onCreate builds the mode-specific layout and starts the app loader with this activity
 * as its callbacks. onLoadFinished maps each app's current policy to its checked and disabled
 * state and installs the adapter. Item clicks write the new policy through the shared policy
 * manager and refresh the adapter, saving the scroll position first so a later load can restore
 * it.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackableActivity;

import java.util.List;

import app.core.AppControlManager2;
import app.core.AppControlManager2.AppPolicy;
import app.core.AppControlSetting;
import app.core.Loader2;
import app.core.LoaderManager2;
import app.core.ProtectionManager;

public class ParentalControlApplicationListActivity extends TrackableActivity
	implements View.OnClickListener, AdapterView.OnItemClickListener,
	LoaderManager2.LoaderCallbacks, FsmsSimpleSwitchItem.OnCheckedChangeListener {

	/**
	 * Set by saveScrollPosition and used once by onLoadFinished, which resets scrollPosition to 0
	 * so later loads do not jump back.
	 */
	private int scrollPosition, scrollOffset;
	/**
	 * loading starts true so the loading view stays visible until the first non-null result
	 * arrives.
	 */
	private boolean loading = true, timeLimitsMode = false;
	private ListView listView;
	private View loadingView;
	private TextView selectedCountText;
	private FsmsSimpleSwitchItem blockNewAppsSwitch;
	private AppControlManager2 policyManager;
	/**
	 * Null until the first load finishes; indexed by list position minus the header count.
	 */
	private List<IconCheckBoxListAdapter.AppControlListItem> appItems;

	@Override
	public final void onLoadFinished(Object data) {
		List<IconCheckBoxListAdapter.AppControlListItem> result = (List<IconCheckBoxListAdapter.AppControlListItem>) data;
		// A null result is ignored, so the loading view stays up and the previous items remain.
		if (result != null) {
			loading = false;
			loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
			int checkedCount = 0;
			for (IconCheckBoxListAdapter.AppControlListItem item : result) {
				final AppPolicy policy = policyManager.resolvePolicy(item.packageName,
					 item.activityName);
				boolean disabled, checked;
				// In time-limits mode a checked item means AllowWithTimeLimits, and BlockAlways
				// apps are greyed out and unchecked; in blocking mode a checked item means
				// BlockAlways.
				if (timeLimitsMode) {
					if (policy == AppPolicy.BlockAlways) {
						disabled = true;
						checked = false;
					} else {
						disabled = false;
						checked = policy == AppPolicy.AllowWithTimeLimits;
					}
				} else {
					disabled = false;
					checked = policy == AppPolicy.BlockAlways;
				}
				item.checked = checked;
				item.disabled = disabled;
				if (checked) {
					checkedCount++;
				}
			}
			// Only assigned outside time-limits mode, so no count is shown there.
			if (selectedCountText != null) {
				String format = getResources().getString(R.string.ms_selected_games);
				selectedCountText.setText(String.format(format, checkedCount));
			}

			appItems = result;
			listView.setAdapter(new IconCheckBoxListAdapter(
				this, appItems,
				timeLimitsMode ? R.drawable.children_ic_checkbox_selector : R.drawable.children_ic_checkbox_selector_2));
			// Position 0 is skipped because a new adapter already starts at the top; a position
			// past the new count is dropped.
			if (scrollPosition > 0 && scrollPosition < listView.getCount()) {
				listView.setSelectionFromTop(scrollPosition, scrollOffset);
				scrollPosition = 0;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Without extras the activity falls back to blocking mode.
		timeLimitsMode = extras != null && extras.getBoolean("extra_is_set_time_limits_mode");

		if (timeLimitsMode) {
			setContentView(R.layout.activity_ms_pc_app_looky_list);
			findViewById(R.id.footer_button).setOnClickListener(this);
		} else {
			setTheme(R.style.Children_Theme_Color_Status_Bar);
			setContentView(R.layout.activity_children_app_loock_list);
		}
		listView = (ListView) findViewById(R.id.listView);
		ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.children_applist_header_item, listView, false);
		// The header is not selectable and shifts every app row down by one position.
		listView.addHeaderView(header, null, false);
		listView.setOnItemClickListener(this);

		if (!timeLimitsMode) {
			// The block-new-apps switch and the selected count exist only in blocking mode.
			findViewById(R.id.switch_view).setVisibility(View.VISIBLE);
			blockNewAppsSwitch = (FsmsSimpleSwitchItem) findViewById(R.id.block_new_apps_switch);
			blockNewAppsSwitch.setChecked(
				ProtectionManager.getInstance().getScanStateStore()
					.isSettingEnabled(AppControlSetting.BLOCK_NEW_APPS));
			blockNewAppsSwitch.setOnCheckedChangedListener(this);
			selectedCountText = (TextView) findViewById(R.id.games_selected);
			selectedCountText.setTextAppearance(this, R.style.children_header_info_big_text);
			selectedCountText.setTextColor(Color.RED);
			((TextView) findViewById(R.id.header_text)).setText(R.string.ms_select_apps_header);
		}
		UiHelper.lockOrientationForSmallScreen(this);

		loadingView = findViewById(R.id.loading);
		policyManager = ProtectionManager.getInstance().getScanStateStore();

		loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);

		getAppLoaderManager().initLoader(this);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int pos, long id) {
		// With one header view, a click at position 3 maps to appItems index 2.
		final int selIdx = pos - listView.getHeaderViewsCount();
		final IconCheckBoxListAdapter.AppControlListItem item = appItems.get(selIdx);

		if (timeLimitsMode) {
			final AppPolicy policy = policyManager.resolvePolicy(item.packageName, item.activityName);
			AppPolicy newPolicy;
			// Only AllowAlways and AllowWithTimeLimits toggle into each other; any other policy,
			// such as BlockAlways, stays as it is and a toast is shown instead.
			if (policy == AppPolicy.AllowAlways) {
				newPolicy = AppPolicy.AllowWithTimeLimits;
			} else {
				if (policy == AppPolicy.AllowWithTimeLimits)
					newPolicy = AppPolicy.AllowAlways;
				else {
					newPolicy = policy;
					Toast.makeText(this, getText(R.string.pc_set_timelimit_isblocked), Toast.LENGTH_LONG).show();
				}
			}
			// Nothing is saved when the policy was left unchanged.
			if (newPolicy != policy) {
				item.checked = newPolicy == AppPolicy.AllowWithTimeLimits;
				saveScrollPosition();
				policyManager.setAppPolicy(item.packageName, newPolicy);
			}
		} else {
			// The checked state is flipped first, and the stored policy then follows it.
			item.checked = !item.checked;
			saveScrollPosition();
			policyManager.setAppPolicy(item.packageName, item.checked ? AppPolicy.BlockAlways : AppPolicy.AllowAlways);
		}
		((BaseAdapter)((HeaderViewListAdapter)parent.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
	}

	// Remembers the list position so it can be restored once the list is reloaded.
	private void saveScrollPosition() {
		scrollPosition = listView.getFirstVisiblePosition();
		final View v = listView.getChildAt(0);
		// The offset is measured from the list padding so setSelectionFromTop can restore the
		// exact pixel position.
		scrollOffset = v == null ? 0 : v.getTop() - listView.getPaddingTop();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.footer_button) {
			Intent intent = new Intent(this, ParentalControlSetDailyLimitActivity.class);
			// Forwarding the result lets the daily limit screen answer this activity's caller,
			// because this activity finishes right after.
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public final Loader2<List<IconCheckBoxListAdapter.AppControlListItem>> onCreateLoader() {
		return new ApplicationListAsyncTaskLoader(this);
	}

	@Override
	public final void onCheckedChanged(FsmsSimpleSwitchItem button, boolean isChecked) {
		// Only the block-new-apps switch is handled, and it writes its setting straight to the
		// store.
		if (button.getId() == blockNewAppsSwitch.getId()) {
			ProtectionManager.getInstance().getScanStateStore()
				.setSetting(AppControlSetting.BLOCK_NEW_APPS, isChecked);
		}
	}
}
