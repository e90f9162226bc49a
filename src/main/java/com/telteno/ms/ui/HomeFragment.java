/*
 * Drives the home screen: a status card with icon, text and warning card, subscription and
 * last-update lines, an optional signed-in profile area, and a grid of navigation tiles. While the
 * fragment is resumed it listens to application settings, remote-command settings and the
 * subscription service. Each change posts an event code to the base class handler, and
 * handleMessage redraws the affected views. The device status comes from DeviceStatusHandler
 * constants checked in priority order, and the first that applies also decides what a tap on the
 * status area does. Pull-to-refresh and a software-update intent extra both start
 * UpdateHelperActivity with request code 87; its result is kept in updateResult and routed through
 * the handler to a toast or an error dialog.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.ms.R;
import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.cosmos.CosmosManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.pagenavigation.GridItemView;
import com.telteno.ms.ui.pagenavigation.IPageNavigator;
import com.telteno.ms.ui.pagenavigation.NavigationGridManager;
import com.telteno.ms.ui.pagenavigation.PageNavigator;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.core.AppNotifier;
import app.core.ActivationHelper;
import app.core.InfectionStatusMonitor;
import app.core.Listener;
import app.core.NotificationUtils;
import app.core.PrefStore;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import core.RefreshLayout;
import app.core.RemoteCommand;
import app.core.SafeLauncher;
import app.core.SecurityFeatureManager;
import app.core.SubscriptionManager;
import app.core.TimeRecord;

public class HomeFragment extends BaseFeatureView
		implements View.OnClickListener, Listener, SubscriptionManager.StateListener, RefreshLayout.OnRefreshListener {
	
    /**
     * Also returned by getKeyPrefix, so this string doubles as the prefix the base class uses for
     * its keys.
     */
    final private String logTag = "HomeFragment";

    /**
     * Final and assigned once per instance in the initializer block; when true, the profile area
     * is hidden, the warning card shows the promo text and the action button opens the sidegrade
     * promo screen.
     */
    final private boolean isPromoMode;
    {
        ActivationHelper.getInstance();
        isPromoMode = !"".isEmpty();
    }

	// Result of the last subscription update, kept across configuration changes
	private int updateResult = 142;
	/**
	 * Bundle key written in onSaveInstanceState and read back in onCreateView, so a pending update
	 * error code survives recreation.
	 */
	final private String updateResultKey = "homefragment.update_result";

	/**
	 * Set in onAttach; onCreateView reads its pageNavigator, which relies on the fragment
	 * lifecycle attaching before creating the view.
	 */
	private MainActivity mainActivity;
	private View rootView;
	private RefreshLayout refreshLayout;
	private ImageView statusIcon;
	private TextView statusText;
	private TextView subscriptionText;
	private TextView lastUpdateText;

	private LinearLayout profileHeaderLayout;
	private LinearLayout profileDetailsLayout;
	private ImageView expandArrow;

	/**
	 * Built fresh in each onAttach; the order of the list is the priority order used by
	 * refreshSubscriptionStatus.
	 */
	private List<DeviceStatusHandler> statusHandlers;
	/**
	 * Null when no handler applies, and then a tap on the status area does nothing.
	 */
	private DeviceStatusHandler currentStatusHandler;

	private Button actionButton;
	private NavigationGridManager gridManager;

	/**
	 * Only posts a message instead of touching views, so the redraw happens later in
	 * handleMessage. The cast throws ClassCastException if a listener call passes anything other
	 * than an ApplicationSettings.Key.
	 */
	@Override
	public final void onSettingChanged(Object argument) {
		switch ((ApplicationSettings.Key)argument) {
		case VIRUS_SCAN_UPON_STORAGE_MOUNTED:
		case ENABLE_BROWSING_PROTECTION:
		case INFECTION_STATUS:
		case SAFE_ACTIVATION_CODE:
			handler.sendEmptyMessage(EVENT_SUBSCRIPTION_CHANGED);
			break;
		case LAST_UPDATE_DATE:
			handler.sendEmptyMessage(EVENT_UPDATEDDATE_CHANGED);
			break;
		default:
			break;
		}
	}

	@Override
	protected final String getKeyPrefix() {
		return logTag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.homeview, container, false);
		UiHelper.checkTag(view);

		this.rootView = view.findViewById(R.id.statusLayout);
		this.refreshLayout = (RefreshLayout) view.findViewById(R.id.refresh_layout);
		this.refreshLayout.setOnRefreshListener(this);

		// Without this, an error dialog recreated after rotation would lose the result code that
		// createDialog passes to UiHelper.
		if (savedInstanceState != null) {
			updateResult = savedInstanceState.getInt(updateResultKey);
		}
		
		final View logoView = view.findViewById(R.id.logoView);
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) logoView
				.getLayoutParams();
		// The status card's height is known only after the first layout pass, so the logo is sized
		// in a global layout callback. Example: a card measured at 300 px with a 100 px header and
		// a 16 px margin gives a logo height of 416 px.
		this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
            @Override
            public void onGlobalLayout() {
				// The callback can arrive after the fragment has been detached, when getResources
				// would fail.
				if (getActivity() == null || isAdded() == false) {
					return;
				}
                // Removing the listener first makes the sizing run only once instead of on every
                // layout pass.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final Resources res = getResources();
                final int logoHeaderHeight = res.getDimensionPixelSize(R.dimen.statusview_max_header_height);
                final int deviceStatusVerticalMargin = res.getDimensionPixelSize(R.dimen.statusview_device_status_vertical_margin);
				params.height = rootView.getMeasuredHeight() + logoHeaderHeight + deviceStatusVerticalMargin;
				logoView.setLayoutParams(params);
			}
		});

		// Setup the card views
		this.statusIcon = (ImageView)view.findViewById(R.id.statusicon);
		this.statusText = (TextView)view.findViewById(R.id.statustext);
		this.rootView.setOnClickListener(this);

		this.actionButton = (Button)view.findViewById(R.id.actionButton);
		this.actionButton.setOnClickListener(this);
		this.subscriptionText = (TextView)view.findViewById(R.id.subscriptiontype);

		this.lastUpdateText = (TextView)view.findViewById(R.id.lastupdate);

		ViewGroup gridView = (ViewGroup) view.findViewById(R.id.homeview_grid_layout);
		// mainActivity is non-null here only because onAttach has already run.
		PageNavigator pageNavigator = mainActivity.pageNavigator;
		gridManager = new NavigationGridManager(mainActivity, pageNavigator, gridView);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			// Keep the images at their intrinsic bounds on API 23 and later
            ((ImageView)view.findViewById(R.id.logoImage)).setAdjustViewBounds(false);
			this.statusIcon.setAdjustViewBounds(false);
        }

		return view;
	}

	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mainActivity = (MainActivity)activity;
		// These must be in priority order currently - first handler that govern behavior/display wins
		this.statusHandlers = new ArrayList<DeviceStatusHandler>();
		this.statusHandlers.add(DeviceStatusHandler.EXPIRED);
		this.statusHandlers.add(DeviceStatusHandler.ANTIVIRUS);
		this.statusHandlers.add(DeviceStatusHandler.SAFE_BROWSER);
		// NORMAL is last because its isApplicable paints the green state and never claims the
		// status, so it only shows through when no earlier handler applied.
		this.statusHandlers.add(DeviceStatusHandler.NORMAL);		
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(updateResultKey, updateResult);
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 87:
			// Stops the pull-to-refresh spinner started by onRefresh, whether the update succeeded
			// or not.
			this.refreshLayout.setRefreshing(false);
			// Store the update result for later use
			updateResult = resultCode;
			// The request and result codes travel in arg1 and arg2 so the outcome is handled in
			// handleMessage together with the other events.
			Message msg = handler.obtainMessage(EVENT_SUBSCRIPTION_UPDATE_PERFORMED, requestCode, resultCode);
			handler.sendMessage(msg);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		ApplicationSettings.getInstance().addListener(this);
		SecurityFeatureManager.getInstance().getRemoteCommands().addListener(antiTheftListener);
		SubscriptionManager.getInstance().addListener(this);
		FeatureViewTitleTextSizeSetter.fitStatusTitle(this.statusText);
		this.refreshSubscriptionStatus();
		this.refreshLastUpdate();

		final View view = getView();
		// Set user profile area
		final PrefStore prefStore = ApplicationSettings.getInstance();
		final boolean isSafeUserProfileTypeChild = prefStore.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD);
		final boolean isParentProfile = !isSafeUserProfileTypeChild;
		if (isPromoMode) {
			view.findViewById(R.id.view_profile_header_layout).setVisibility(View.GONE);
			view.findViewById(R.id.view_logoImage).setVisibility(View.GONE);
			view.findViewById(R.id.view_profile_layout).setVisibility(View.GONE);
		} else if (
			(isParentProfile && ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) ||
			(isSafeUserProfileTypeChild && prefStore.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL))) {

			// Each view is looked up and given its click listener only once and then cached, so
			// repeated resumes do not look it up again.
			if (null == this.profileHeaderLayout) {
				this.profileHeaderLayout = (LinearLayout)view.findViewById(R.id.view_profile_header_layout);
				this.profileHeaderLayout.setOnClickListener(this);
			}

			if (null == this.profileDetailsLayout) {
				this.profileDetailsLayout = (LinearLayout)view.findViewById(R.id.view_profile_details_layout);
				this.profileDetailsLayout.setOnClickListener(this);
			}

			if (null == this.expandArrow) {
				this.expandArrow = (ImageView)view.findViewById(R.id.view_expandArrow);
			}

			view.findViewById(R.id.view_profile_header_layout).setVisibility(View.VISIBLE);
			view.findViewById(R.id.view_logoImage).setVisibility(View.GONE);
			view.findViewById(R.id.view_profile_layout).setVisibility(View.VISIBLE);
			String profileName = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_PROFILE_NAME);
			LayerDrawable avatarView;
			// A child profile gets the child frame and the child default name when the stored name
			// is null or empty; otherwise the parent frame and parent default name are used.
			if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
				avatarView = UiHelper.createLayerDrawable(
						getResources(), R.drawable.user_child_frame, R.drawable.user_child_icon);

				if (TextUtils.isEmpty(profileName)) {
					profileName = getResources().getString(R.string.view_signed_in_to_safe_remote_app_control_default_child_name);
				}
			} else {
				avatarView = UiHelper.createLayerDrawable(
						getResources(), R.drawable.user_parent_frame, R.drawable.user_parent_icon);

				if (TextUtils.isEmpty(profileName)) {
					profileName = getResources().getString(R.string.view_signed_in_to_safe_digi_parenting_default_parent_name);
				}
			}

			((ImageView)view.findViewById(R.id.view_logo)).setImageDrawable(avatarView);
			((TextView)view.findViewById(R.id.view_name)).setText(profileName);

		} else {
			view.findViewById(R.id.view_profile_header_layout).setVisibility(View.GONE);
			view.findViewById(R.id.view_logoImage).setVisibility(View.VISIBLE);
			view.findViewById(R.id.view_profile_layout).setVisibility(View.GONE);
		}

		// Re-binds the anti-virus tile's progress bar after onPause detached it.
		refreshGridProgress();

        // The extra is removed and the intent written back to the activity so that a later
        // onResume does not start the updater again.
        Intent intent = getActivity().getIntent();
        boolean isSWUpdate = intent.getBooleanExtra("intent_UpdaterParameterIsSWUpdate",false);
        if(isSWUpdate) {
            intent.removeExtra("intent_UpdaterParameterIsSWUpdate");
            getActivity().setIntent(intent);
            Intent forceUpdaterIntent = new Intent(mainActivity, UpdateHelperActivity.class);
            forceUpdaterIntent.putExtra("updatehelper.subscription_force_fullscreen", false);
            startActivityForResult(forceUpdaterIntent, 87);
        }
	}

    /**
     * Refreshes the navigation grid and hands the anti-virus tile's progress bar to the shared
     * scan progress handler. The null check covers calls before onCreateView has created the grid
     * manager.
     */
    private void refreshGridProgress() {
		if (gridManager == null) {
			return;
		}

		gridManager.refresh();

		// Tiles are tagged with this prefix plus the page type name, so the anti-virus tile can be
		// found without keeping a reference to it.
		String tag = "GRID_ITEM_TAG_"+IPageNavigator.PageType.ANTI_VIRUS.toString();
		GridItemView gridItemView = (GridItemView) gridManager.gridLayout.findViewWithTag(tag);
		if (gridItemView != null) {
			ProgressBar progressBar = (ProgressBar) gridItemView.findViewById(R.id.homeview_grid_item_progress);
			progressBar.setProgressDrawable(new ScanProgressDrawable(getResources()));
			ScanProgressHandler progressHandler = ProtectionManager.getInstance().getScanStateHandler().progressHandler;
			// A weak reference lets the long-lived progress handler update the bar without keeping
			// the fragment's views in memory.
			progressHandler.progressBarRef = new WeakReference<>(progressBar);
			progressHandler.updateProgress();
		}
	}

	@Override
	public void onPause() {
		SubscriptionManager.getInstance().removeListener(this);
		ApplicationSettings.getInstance().removeListener(this);
		SecurityFeatureManager.getInstance().getRemoteCommands().removeListener(antiTheftListener);
		ScanProgressHandler progressHandler = ProtectionManager.getInstance().getScanStateHandler().progressHandler;
		progressHandler.progressBarRef = new WeakReference<>(null);
		progressHandler.updateProgress();
		super.onPause();
	}
	
	

	/**
	 * Updates the subscription line and warning card, then picks the current status handler.
	 * Returns early when the fragment is not attached, because handler messages can arrive after
	 * detach.
	 */
	private void refreshSubscriptionStatus() {
		if (getActivity() == null) {
			return;
		}
		if (this.subscriptionText != null) {
			SubscriptionStatusInfoProvider subscriptionStatusInfoProvider = 
					new SubscriptionStatusInfoProvider(getActivity(), SubscriptionStatusInfoProvider.SubscriptionStatusClient.HOME_VIEW);
			this.subscriptionText.setText(subscriptionStatusInfoProvider.ˊ);
			this.subscriptionText.setCompoundDrawablesWithIntrinsicBounds(subscriptionStatusInfoProvider.ॱ, 0, 0, 0);
		}

		refreshStatusMessage();
		
		// Scans the status handler list; the first handler that applies wins and
		// decides what happens when the status area is selected.
		this.currentStatusHandler = null;
		// Example: with an active subscription, anti-virus enabled, no infection flag and browsing
		// protection enabled, EXPIRED, ANTIVIRUS and SAFE_BROWSER all return false, NORMAL paints
		// the green state and also returns false, so currentStatusHandler stays null.
		for (int i=0; i<this.statusHandlers.size(); i++) {
			if (this.statusHandlers.get(i).isApplicable(this)) {
				this.currentStatusHandler = this.statusHandlers.get(i);
				break;
			}
		}
}

	/**
	 * Shows or hides the warning card. Outside promo mode, the activation message is shown when
	 * nothing is activated and no activation code is stored, and also when activation is reported.
	 * With only a stored code, the card is hidden when credentials exist and a parent is signed
	 * in, or a child profile is signed in to both services; otherwise the generic activation
	 * message is shown.
	 */
	private void refreshStatusMessage() {

		ActivationHelper.getInstance();
		final String logoutLinkTarget = "https://portal-jp.vendor.example/iframe/-sso/app/";

        // The card is found through the activity while its text view is found through this
        // fragment's view, so this needs both to exist.
        final View logoutCard = getActivity().findViewById(R.id.statusLayoutWarning);
		final TextView warningText = (TextView)getView().findViewById(R.id.statusLayoutWarningText);
		if (this.isPromoMode) {

			warningText.setText(getString(R.string.promo_activation_message,
					"AppGuard"));
			logoutCard.setVisibility(View.VISIBLE);
			this.actionButton.setText(getString(R.string.promo_purchase_label));
			
		} else if (!logoutLinkTarget.isEmpty() && !TextUtils.isEmpty(logoutLinkTarget)) {
		
			final boolean hasActivation = 
					ActivationHelper.isActivated() ||
					!TextUtils.isEmpty(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE));
			if (!hasActivation) {
				warningText.setText(getString(R.string.mobile_activation_message,
						"AppGuard Security Service"));
				logoutCard.setVisibility(View.VISIBLE);
				return;
			}
			
			if (ActivationHelper.isActivated()) {
				warningText.setText(getString(R.string.mobile_activation_message,
						"AppGuard Security Service"));
				logoutCard.setVisibility(View.VISIBLE);
				return;
			}

			final CcrManager ccr = new CcrManager();
			final PrefStore prefStore = ApplicationSettings.getInstance();

			if (ccr.hasCredentials) {
				ActivationHelper.getInstance();
				final String productApiUrl = "https://%1$s.api.vendor.example/cosmos/client-api/v3/clients/me/products/app";
				if (productApiUrl.isEmpty()
					|| (prefStore.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING) &&
						(!prefStore.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD) ||
						prefStore.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL)))) {
					logoutCard.setVisibility(View.GONE);
					return;
				}
			}
			warningText.setText(getString(R.string.activation_message));
			logoutCard.setVisibility(View.VISIBLE);

		} else {
			logoutCard.setVisibility(View.GONE);
		}
	}

	/**
	 * A null date or the settings epoch means no update has happened yet, shown as "never" with
	 * the red refresh icon; otherwise the date uses the default locale date format with the grey
	 * icon.
	 */
	private void refreshLastUpdate()
	{
		if (this.lastUpdateText != null) {
			final Date lastUpdate = ApplicationSettings.getInstance().getDate(ApplicationSettings.Key.LAST_UPDATE_DATE);
			if (lastUpdate == null || ApplicationSettings.epoch.equals(lastUpdate)) {
				this.lastUpdateText.setText(String.format(getString(R.string.last_update), getString(R.string.last_update_never)));

				this.lastUpdateText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.refresh_red, 0, 0, 0);
			} else {
				final String dateText = DateFormat.getDateInstance().format(lastUpdate);
				this.lastUpdateText.setText(String.format(getString(R.string.last_update), dateText));
				this.lastUpdateText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.refresh_grey, 0, 0, 0);
			}
		}
	}

/**
 * Dispatches by view id: the action button, the status area, the profile header and the profile
 * details each have their own branch.
 */
public void onClick(View v) {
    if (v.getId() == this.actionButton.getId()) {
        if(isPromoMode) {
            final Intent sidegradeActivity = new Intent(getContext(),SidegradePromoActivity.class);
            // The new-task flag lets the activity start even when the context is not an activity.
            sidegradeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(sidegradeActivity);
        }

        else{
            // Outside promo mode the action button defers to checkUnsubscribePrompt.
            this.checkUnsubscribePrompt();
            }
        }
    else if (v.getId() == this.rootView.getId()) {
            // Tapping the status area delegates to whichever handler refreshSubscriptionStatus
            // picked last.
            if (this.currentStatusHandler != null) {
                this.currentStatusHandler.onSelected(this);
            }
    } else if (null != expandArrow &&
               null != profileHeaderLayout &&
               null != profileDetailsLayout &&
               v.getId() == profileHeaderLayout.getId()) {
        // The header toggles the details panel; the arrow is rotated to 90 degrees when collapsed
        // and 270 degrees when expanded.
        if (profileDetailsLayout.isShown()) {
            this.profileDetailsLayout.setVisibility(View.GONE);
            expandArrow.setRotation(90f);
        } else {
            this.profileDetailsLayout.setVisibility(View.VISIBLE);
            expandArrow.setRotation(270f);
        }
    } else if (null != profileDetailsLayout &&
               v.getId() == profileDetailsLayout.getId()) {
        // The details are visible when they are clicked, so the simulated header click collapses
        // them before the re-login starts.
        profileHeaderLayout.performClick();

        SafeLauncher.reloginSafe(getContext());
    }
	}

	@Override
	protected final String createDialog(String settingsKey) {
		if ("updates.update_error".equals(settingsKey)) {
			return UiHelper.createErrorDialog(updateResult, this, this.mainActivity, "updates.update_error");
		} else {
			return super.createDialog(settingsKey);
		}
	}

	@Override
	public final void onResult(int resultCode, String settingsKey) {
		super.onResult(resultCode, settingsKey);		
		if ("updates.update_error".equals(settingsKey)) {
			this.updateResult = 142;
		}
	}

	/**
	 * Message codes posted by the listener callbacks and consumed in handleMessage; any other code
	 * goes to the base class.
	 */
	private static final int EVENT_SUBSCRIPTION_CHANGED = 39;
	private static final int EVENT_UPDATEDDATE_CHANGED = 40;
	private static final int EVENT_SUBSCRIPTIONSERVICESTATE_CHANGED = 41;
	private static final int EVENT_SUBSCRIPTION_UPDATE_PERFORMED = 42;

	@Override
	public final void onServiceStateChanged(ServiceState oldState, TimeRecord oldTimeRecord) {
		handler.sendEmptyMessage(EVENT_SUBSCRIPTIONSERVICESTATE_CHANGED);		
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean result = true;
		switch (msg.what) {
		case EVENT_UPDATEDDATE_CHANGED:
			this.refreshLastUpdate();
			break;
		case EVENT_SUBSCRIPTIONSERVICESTATE_CHANGED:
			this.refreshSubscriptionStatus();
			this.refreshGridProgress();
			break;
		case EVENT_SUBSCRIPTION_CHANGED:
			this.refreshSubscriptionStatus();
			break;
		case EVENT_SUBSCRIPTION_UPDATE_PERFORMED:
			final int requestCode = msg.arg1;
			final int resultCode = msg.arg2;

			switch (resultCode) {
			case Activity.RESULT_OK:
			case 1:
				// Subscription update successful
				UiHelper.showSubscriptionToast(getActivity(), R.string.subscription_askfull_started);
				TrackingHelper.getInstance().onEvent(6, "manual", Boolean.TRUE);
				break;
			case Activity.RESULT_CANCELED:
			case 11:
			case 12:
			case 13:
				break;
			case 10:
				Toast.makeText(mainActivity, R.string.unsubscription_started, Toast.LENGTH_LONG).show();
				break;
			default:
				this.showDialog("updates.update_error");
				TrackingHelper.getInstance().onEvent(6, "manual", Boolean.FALSE);
				break;
			}	
			// Once shown the dialog and acted upon, reset result
			if (this.currentDialog == null) {
				// While the dialog is still open the code is kept, so a recreated dialog still has
				// it; onResult resets it later.
				this.updateResult = 142;
			}
			break;
		default:
			result = super.handleMessage(msg);
		}
		return result;
	}

	@Override
	public final void onRefresh() {
		Intent forceUpdaterIntent = new Intent(mainActivity, UpdateHelperActivity.class);
		forceUpdaterIntent.putExtra("updatehelper.subscription_force_fullscreen", false);
		startActivityForResult(forceUpdaterIntent, 87);
		CosmosManager.getInstance().requestSettings(false);
		TrackingHelper.getInstance().onEvent(68, Boolean.FALSE, "manual update");

		CosmosManager.registerPushId();
	}

	/**
	 * A single instance, so the listener removed in onPause is the same object added in onResume.
	 */
	private final AntiTheftSettingsChangedListener antiTheftListener = new AntiTheftSettingsChangedListener();
	class AntiTheftSettingsChangedListener implements Listener {

	    private HomeFragment homeFragment = HomeFragment.this;

        @Override
        public final void onSettingChanged(Object arg) {
            // The argument must be a RemoteCommand.Setting, or the cast throws ClassCastException.
            switch ((RemoteCommand.Setting)arg) {
            // Only the remote anti-theft switch triggers a redraw; all other remote settings are
            // ignored.
            case ENABLE_REMOTE_ANTITHEFT:
                // Update UI
                homeFragment.handler.sendEmptyMessage(EVENT_SUBSCRIPTION_CHANGED);
                break;
            default:
                break;
            }
        }
    }

	enum DeviceStatus {
		GREEN,
		YELLOW,
		RED
	}

	/**
	 * Each constant decides whether it applies, painting the status icon and text as a side
	 * effect, and handles taps through onSelected. Enum constants are shared by all fragment
	 * instances, so the fields kept in EXPIRED belong to every HomeFragment at once.
	 */
	enum DeviceStatusHandler {
		EXPIRED {
			private boolean showActivation;
			private IPageNavigator.PageType pendingPage;

			@Override
			final boolean isApplicable(HomeFragment view) {
				// Reset on every check so that a tap never acts on a decision from an earlier
				// refresh.
				this.pendingPage = null;
				this.showActivation = false;

				Context context = view.getActivity();
				TimeRecord record = SubscriptionManager.getInstance().getSubscriptionInfo();
				// The subscription counts as valid only when daysSince is above zero and the type
				// is not CAT_5, CAT_6 or CAT_7. Example: daysSince 0 means expired; CAT_7 with
				// daysSince 10 also counts as expired but gets the yellow icon.
				boolean expired = !(record.daysSince() > 0 &&
						record.type != TimeRecord.Category.CAT_5 &&
						record.type != TimeRecord.Category.CAT_6 &&
						record.type != TimeRecord.Category.CAT_7);

				if (expired) {
					ActivationHelper.getInstance();
					final String statusText = context.getString(R.string.view_home_status_expired_title);
					if (record.type == TimeRecord.Category.CAT_7) {
						view.statusIcon.setImageResource(R.drawable.status_yellow);
						view.statusText.setText(statusText);
					} else {
						view.statusIcon.setImageResource(R.drawable.status_red);
						view.statusText.setText(statusText);
					}

					// Sets which action a tap on the status area will take: the subscribe page
					// when ActivationHelper says to show it, otherwise the activation intent.
					if (ActivationHelper.shouldShowSubscribe(record, SubscriptionManager.getInstance().getServiceState())) {
						// Expired - need to purchase
						this.pendingPage = IPageNavigator.PageType.SUBSCRIBE;
					} else {

						final String customerServiceSite = "https://portal-jp.vendor.example/activate/v2/";
						if (!customerServiceSite.isEmpty()) {
							// Expired - could not purchase - show activation
							this.showActivation = true;
						}
					}
				}
				return expired;
			}
			@Override
			final void onSelected(HomeFragment view) {
				// The subscribe page takes precedence over the activation intent; if neither was
				// set by isApplicable, a tap does nothing.
				if (this.pendingPage != null) {
					view.mainActivity.pageNavigator.navigateTo(this.pendingPage);
				} else if (this.showActivation) {
					Context context = view.getActivity();
					Intent myIntent = NotificationUtils.createIntent(context, -20);
					context.startActivity(myIntent);
				}
			}			
		},
		ANTIVIRUS {
			@Override
			final boolean isApplicable(HomeFragment view) {
				Context context = view.getActivity();
				PrefStore store = ApplicationSettings.getInstance();
				// Applies either when the subscription grants anti-virus access but the feature is
				// off, or when the infection flag is set.
				if ((ProtectionFeature.AccessLevel.forCurrentSubscription().grantsAccess(context, ProtectionFeature.ANTI_VIRUS))
						&&
						(!ProtectionFeature.ANTI_VIRUS.isEnabled(context))) {
					// If Anti-Virus is disabled, show warning.
					view.statusIcon.setImageResource(R.drawable.status_yellow);
					view.statusText.setText(context.getString(R.string.security_warning));
					return true;
				} else if (store.getBoolean(ApplicationSettings.Key.INFECTION_STATUS)) {
					view.statusIcon.setImageResource(R.drawable.status_yellow);
					view.statusText.setText(context.getString(R.string.view_home_status_infections_title));
					// Show the infected file alert when no threats are counted
					final InfectionStatusMonitor statusMonitor = ProtectionManager.getInstance().settingsHelper;
					// Example: infectedCount 0 and suspiciousCount 0 give a total of 0, so the
					// notification is posted; this repeats on every status refresh while the flag
					// stays set.
					final int totalThreats = statusMonitor.infectedCount + statusMonitor.suspiciousCount;
					if (!(totalThreats > 0)) {
						final AppNotifier notifier = new AppNotifier(context);
						notifier.showNotification(-27);
					}
					return true;
				} else {
					return false;
				}
			}
			@Override
			final void onSelected(HomeFragment view) {
				view.mainActivity.pageNavigator.navigateTo(IPageNavigator.PageType.ANTI_VIRUS);
			}	
		},
		SAFE_BROWSER {
			@Override
			final boolean isApplicable(HomeFragment view) {
				Context context = view.getActivity();
				boolean result;
				// Applies only when browsing protection is granted and both browsing protection
				// and parental control are disabled.
				if ((result = ProtectionFeature.AccessLevel.forCurrentSubscription().grantsAccess(context, ProtectionFeature.BROWSING_PROTECTION) &&
						!ProtectionFeature.BROWSING_PROTECTION.isEnabled(context) &&
						!ProtectionFeature.PARENTAL_CONTROL.isEnabled(context))) {
					// If both Browsing Protection and Parental Control are disabled, show warning.
					view.statusIcon.setImageResource(R.drawable.status_yellow);	
					view.statusText.setText(context.getString(R.string.security_warning));
				}
				return result;
			}
			@Override
			final void onSelected(HomeFragment view) {
				view.mainActivity.pageNavigator.navigateTo(IPageNavigator.PageType.SAFE_BROWSER);
			}		
		},
		NORMAL {
			@Override
			final boolean isApplicable(HomeFragment view) {
				Context context = view.getActivity();	
				view.statusIcon.setImageResource(R.drawable.status_green);				
				view.statusText.setText(context.getString(R.string.status_device_protected));
				// Never claims the status, so it is never stored as the current handler and keeps
				// the default no-op onSelected.
				return false;
			}
		};

		abstract boolean isApplicable(HomeFragment view);
		/**
		 * Constants that do not override this leave the home view unchanged when the status area
		 * is tapped.
		 */
		void onSelected(HomeFragment view) {
			// Default action is to stay on home view, change nothing
		}
	}
}
