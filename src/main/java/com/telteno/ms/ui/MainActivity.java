/*
 * Main screen that hosts the page navigator and the navigation drawer, turns launch and new
 * intents into a target page, and keeps warning badges on the pages up to date. Settings
 * listeners, the connectivity receiver and the push processor are registered in onResume and
 * removed in onPause, and all of them post codes to one Handler so that handleMessage does the UI
 * work. While paused, a page is not shown at once; it is kept in pendingPageType and applied in
 * onResumeFragments. Startup dialogs run in onPostResume, and only when intent resolution set
 * showStartupDialog. A billing fragment kept by IabActivityHelper is attached, verified, fed
 * activity results and torn down through the wrapper methods.
 */
package com.telteno.ms.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

import com.telteno.ms.R;

import com.telteno.ms.engine.ApplicationStartupDialogType;
import com.telteno.ms.engine.ApplicationStartupDialogTypeProvider;
import com.telteno.ms.push.PushMessageProcessor;
import com.telteno.ms.push.PushNotificationMessage;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.dialogs.PushNotificationDialog;
import com.telteno.ms.ui.dialogs.RateAndReviewRequestDialogFragment;
import com.telteno.ms.ui.pagenavigation.IPageNavigator;
import com.telteno.ms.ui.pagenavigation.NavigationMenuManager;
import com.telteno.ms.ui.pagenavigation.PageNavigator;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.MissingResourceException;

import app.core.BaseFragment;
import app.core.DrawerToggle;
import app.core.ActivationHelper;
import app.core.ComponentHelper;
import app.core.DeviceAdminManager;
import app.core.ExploitationProtection;
import app.core.Listener;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.Product;
import app.core.PurchaseFragment;
import app.core.RemoteCommand;
import app.core.SecurityFeatureManager;
import app.core.ServiceReason;
import app.core.SubscriptionManager;
import app.core.TimeRecord;
import app.core.Transaction;
import app.core.BillingClient;
import app.core.UsageGuard;

/**
 * Acts as the application settings Listener (onSettingChanged), the Handler.Callback
 * (handleMessage), the subscription state listener (onServiceStateChanged) and the billing wrapper
 * (dispose, setOperationStartedListener, launchPurchase).
 */
public class MainActivity extends TrackableActivity
    implements
        SubscriptionManager.StateListener,
        Listener,
        Handler.Callback,
        IabActivityHelper.IIabWrapper {

    private final String TAG = "MainActivity";
    /**
     * Bundle key for the ordinal of the page to restore; onCreate uses it as an index into
     * PageType.values(), so it depends on the enum's declaration order.
     */
    private final String CUR_PAGE_KEY = "cur_page";
    private final String FRAGMENT_ARGUMENTS_KEY = "fragment_arguments";

    /**
     * Codes handled by handleMessage; a code only needs to differ from the others, and any
     * unlisted code makes handleMessage return false.
     */
    public static final int MESSAGE_UPDATE_INTERFACE_STATE = 7000;
    public static final int MESSAGE_SCANSTATERECEIVER_CLEAR_OWNER = 7003;
    public static final int MESSAGE_CONNECTIVITY_CHANGE = 7004;
    public static final int MESSAGE_RELEASE_NOTES_DISPLAY = 7005;
    public static final int MESSAGE_START_UPDATE_HELPER_ACTIVITY = 7006;
    public static final int MESSAGE_SHOW_PUSH_DIALOG_FRAGMENT = 7011;
    public static final int MESSAGE_FCM_TOKEN_UPDATE = 7010;

    /**
     * Set in onCreate only after both redirect checks pass, so it stays null when onCreate
     * returned early; onPostResume and onDestroy test for that.
     */
    Handler handler;
    public PageNavigator pageNavigator;
    /**
     * Restored from the saved state or started empty, and written back in onSaveInstanceState.
     */
    Bundle fragmentArguments = null;
    /**
     * Page to show at the next onResumeFragments; onPause fills it with the current page, and
     * onSaveInstanceState saves it.
     */
    private IPageNavigator.PageType pendingPageType = null;

    @Override
    public final void onSettingChanged (final Object key) {
        // The key must be an ApplicationSettings.Key or the cast throws ClassCastException; keys
        // not listed here are ignored.
        switch (ApplicationSettings.Key.class.cast(key)) {
            case INFECTION_STATUS:
            case VIRUS_SCAN_UPON_STORAGE_MOUNTED:
            case ENABLE_BROWSING_PROTECTION:
            case AV_DATA_USAGE:
                // Posting instead of updating directly lets handleMessage check isPaused and batch
                // the refresh on the handler's thread.
                handler.sendEmptyMessage(MESSAGE_UPDATE_INTERFACE_STATE);
                break;
            case FCM_CLIENT_ID:
                // handleMessage turns this into onServiceStateChanged(null, null), which may send
                // the user back to HOME.
                handler.sendEmptyMessage(MESSAGE_FCM_TOKEN_UPDATE);
                break;
        }
    }

    /**
     * Starts true, so intents resolved during onCreate take the paused paths, such as marking a
     * push dialog as pending.
     */
    private boolean isPaused = true;
    /**
     * Set when a SAFE_HOME page extra arrives; onResumeFragments uses it for a single refresh of
     * the current fragment and then clears it.
     */
    private boolean checkSafeHomeUrl;
    /**
     * Copy of the launch intent pointed at UpdateHelperActivity;
     * MESSAGE_START_UPDATE_HELPER_ACTIVITY starts it once and clears it.
     */
    private Intent pendingUpdateHelperIntent = null;
    private DrawerToggle drawerToggle;
    /**
     * Also serves as the registration flag: it is non-null only between registering the
     * connectivity receiver in onResume and unregistering it in onPause.
     */
    private IntentFilter connectivityFilter;
    /**
     * ISO3 language seen at the last resume; when it changes, the cached title text sizes are
     * cleared.
     */
    private String lastLanguage;

    @Override
    public void onCreate (final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here skips all setup, so handler and pageNavigator stay null for this
        // instance.
        if (UiHelper.redirectToBackgroundRestrictionWarning(this)) {
            return;
        }

        if (UiHelper.redirectToSetupIfNeeded(this)) {
            return;
        }

        // Must exist before resolvePageType runs, because some intent branches post messages to
        // it.
        handler = new Handler(this);

        UiHelper.lockOrientationForSmallScreen(this);
        setContentView(R.layout.activity_main);

        pageNavigator = new PageNavigator(this);
        IPageNavigator.PageType startPage;

        // On restore, the page comes from the saved ordinal and the navigation menu fragment is
        // not added again; only a fresh start adds it.
        if (savedInstanceState != null) {
            fragmentArguments = savedInstanceState.getBundle(FRAGMENT_ARGUMENTS_KEY);
            // getInt returns 0 for a missing key, which selects the first PageType; an ordinal
            // outside the enum would throw ArrayIndexOutOfBoundsException.
            final int pageOrdinal = savedInstanceState.getInt(CUR_PAGE_KEY);
            startPage = IPageNavigator.PageType.values()[pageOrdinal];
        } else {
            fragmentArguments = new Bundle();
            // May return null, for example when the intent carries no page extra, and then no page
            // is chosen here.
            startPage = resolvePageType(getIntent());
            final Transaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(new NavigationMenuManager());
            transaction.commit();
        }

        ProtectionManager.getInstance().getScanStateHandler().isScanning();

        // With a null start page nothing is shown yet; onResumeFragments can still navigate if
        // pendingPageType gets set.
        if (startPage != null) {
            pageNavigator.navigateTo(startPage);
        }
    }

    @Override
    public void onPostCreate (final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer toggle is wired only when the layout has drawer_layout; otherwise the action
        // bar's home and up affordances are turned off.
        if (drawerLayout != null) {
            drawerToggle = new DrawerToggle(this, drawerLayout);
            drawerLayout.setDrawerListener(drawerToggle);

            // Sync the drawer indicator with the current state of the start drawer
            final DrawerToggle toggle = drawerToggle;
            // The slider position is 1 when the check on the looked-up view passes and 0
            // otherwise, which includes the case where the lookup returns null.
            final View startDrawer = toggle.drawerLayout.ˏ(8388611);
            if (startDrawer != null ? DrawerLayout.ˏ(startDrawer) : false) {
                final DrawerToggle.SlideDrawable slider = toggle.slider;
                slider.position = 1.0F;
                slider.invalidateSelf();
            } else {
                final DrawerToggle.SlideDrawable slider = toggle.slider;
                slider.position = 0.0F;
                slider.invalidateSelf();
            }
            // The content description follows the same check as the slider: the open description
            // when it passes, the close description otherwise.
            if (toggle.drawerIndicatorEnabled) {
                final DrawerToggle.SlideDrawable slider = toggle.slider;
                final View openDrawer = toggle.drawerLayout.ˏ(8388611);
                final int contentDescription;
                if (openDrawer != null ? DrawerLayout.ˏ(openDrawer) : false) {
                    contentDescription = toggle.openDrawerContentDescRes;
                } else {
                    contentDescription = toggle.closeDrawerContentDescRes;
                }
                // A delegate takes over indicator updates, so these are used only without one. API
                // 18 and newer use the public ActionBar setters. Older levels first try the
                // setters found by IndicatorInfo, which is created once and then reused, and fall
                // back to setting the drawable on upIndicatorView.
                if (toggle.delegate == null) {
                    if (Build.VERSION.SDK_INT >= 18) {
                        final ActionBar actionBar = toggle.activity.getActionBar();
                        if (actionBar != null) {
                            actionBar.setHomeAsUpIndicator(slider);
                            actionBar.setHomeActionContentDescription(contentDescription);
                        }
                    } else {
                        if (toggle.indicatorInfo == null) {
                            toggle.indicatorInfo = new DrawerToggle.IndicatorInfo(toggle.activity);
                        }
                        if (toggle.indicatorInfo.setIndicatorMethod != null) {
                            // Older platforms only expose the indicator setters through reflection
                            try {
                                final ActionBar actionBar = toggle.activity.getActionBar();
                                toggle.indicatorInfo.setIndicatorMethod.invoke(actionBar, slider);
                                toggle.indicatorInfo.setContentDescriptionMethod.invoke(actionBar, contentDescription);
                            } catch (final Exception e) {
                            }
                        } else if (toggle.indicatorInfo.upIndicatorView != null) {
                            toggle.indicatorInfo.upIndicatorView.setImageDrawable(slider);
                        }
                    }
                }
            }
        } else {
            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                // With value 0 and mask DISPLAY_SHOW_HOME, only the show-home bit is cleared and
                // the other display options stay as they are.
                actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    /**
     * Maps an intent to the page to show, or null. Along the way it may report a push tap, start a
     * scan, post messages or set showStartupDialog. Extras it consumes are removed, and the intent
     * is stored with setIntent, so resolving the same intent again does not repeat those actions.
     */
    private IPageNavigator.PageType resolvePageType (final Intent intent) {

        // When bit 0x100000 is set in the flags, null is returned before any extra is read or
        // consumed.
        if ((intent.getFlags() & 0x100000) > 0) {
            return null;
        }

        // The tap is reported once; the extra is removed right after the event.
        if (intent.getParcelableExtra("intent_track_push_notification_tap") != null) {
            final PushNotificationMessage data = intent.getParcelableExtra("intent_track_push_notification_tap");
            TrackingHelper.getInstance().onEvent(44, data.type, data.buttonUrl, data.campaignId);
            intent.removeExtra("intent_track_push_notification_tap");
        }

        // An explicit page extra wins. The boolean extras below are read only when it gives null,
        // in the order written, and the first true one decides.
        IPageNavigator.PageType pt = getPageTypeFromExtras(intent);

        if (pt == null) {

            // Cleared here and set again only by the push-while-paused, started-by-user and
            // show-stats branches; when the page extra decides, the flag keeps its earlier value.
            showStartupDialog = false;

            // Either flag selects ANTI_VIRUS, but only intent_scanning_ongoing is removed;
            // intent_show_infections stays on the intent.
            if (intent.getBooleanExtra("intent_scanning_ongoing", false) ||
                intent.getBooleanExtra("intent_show_infections", false)) {
                pt = IPageNavigator.PageType.ANTI_VIRUS;
                intent.removeExtra("intent_scanning_ongoing");
            } else if (intent.getBooleanExtra("intent_UpdaterParameterIsSWUpdate", false)) {
                pt = IPageNavigator.PageType.HOME;
            } else if (intent.getBooleanExtra("intent_start_scanning", false)) {
                // No page is chosen. Message 501 goes to the scan handler only when the anti-virus
                // feature is available and the handler is not idle.
                final ScanStateHandler scanStateHandler = ProtectionManager.getInstance().getScanStateHandler();
                intent.removeExtra("intent_start_scanning");
                final ProtectionFeature feature = ProtectionFeature.ANTI_VIRUS;
                final Context applicationContext = getApplicationContext();
                if (feature.isAvailable(applicationContext) &&
                    !scanStateHandler.isIdle()) {
                    scanStateHandler.handler.sendEmptyMessage(501);
                }
            } else if (intent.getBooleanExtra("intent_show_upgrade_view", false)) {
                final SubscriptionManager sm = SubscriptionManager.getInstance();
                final TimeRecord timeManager = sm.getSubscriptionInfo();
                ActivationHelper.getInstance();
                // Chooses SUBSCRIBE when ActivationHelper.shouldShowSubscribe accepts the current
                // subscription record and service state, and HOME otherwise.
                pt = ActivationHelper.shouldShowSubscribe(timeManager, sm.getServiceState()) ? IPageNavigator.PageType.SUBSCRIBE : IPageNavigator.PageType.HOME;
                intent.removeExtra("intent_show_upgrade_view");
            } else if (intent.getBooleanExtra("intent_show_push_dialog", false)) {
                // While paused, the dialog is marked pending so that onPostResume shows it through
                // the startup dialog type; when resumed, it is shown at once.
                if (isPaused) {
                    ApplicationStartupDialogTypeProvider.setPushNotificationPending(true);
                    this.showStartupDialog = true;
                } else {
                    showPushDialogFromIntent();
                }

            } else if (intent.getBooleanExtra("intent_show_finder", false)) {
                pt = IPageNavigator.PageType.FINDER;
            } else if (intent.getBooleanExtra("intent_show_home", false)) {
                pt = IPageNavigator.PageType.HOME;
            } else if (intent.getBooleanExtra("intent_show_pc", false)) {
                pt = IPageNavigator.PageType.PARENTAL_CONTROL;
            } else if (intent.getBooleanExtra("intent_purchase_error", false)) {
                pt = IPageNavigator.PageType.SUBSCRIBE;
            } else if (intent.getBooleanExtra("intent_purchase_success", false)) {
                pt = IPageNavigator.PageType.SUBSCRIBE;
                // A successful purchase shows SUBSCRIBE and also queues the release notes screen.
                handler.sendEmptyMessage(MESSAGE_RELEASE_NOTES_DISPLAY);
            } else if (intent.getBooleanExtra("intent_forward_to_update_helper", false)) {
                // The flag is removed before cloning, so the copy handed to UpdateHelperActivity
                // no longer carries it. Starting through the handler delays the launch until the
                // current callback returns.
                intent.removeExtra("intent_forward_to_update_helper");
                pendingUpdateHelperIntent = (Intent) intent.clone();
                pendingUpdateHelperIntent.setClass(this, UpdateHelperActivity.class);
                handler.sendEmptyMessage(MESSAGE_START_UPDATE_HELPER_ACTIVITY);
            } else if (intent.getBooleanExtra("intent_show_sb", false)) {

                pt = IPageNavigator.PageType.SAFE_BROWSER;

            } else if (intent.getBooleanExtra("intent_app_started_by_user", false)) {
                // The extra is removed so that a later resolve of the stored intent does not
                // request the startup dialog again.
                intent.removeExtra("intent_app_started_by_user");
                this.showStartupDialog = true;
            } else if (intent.getBooleanExtra("intent_show_stats", false)) {
                showStartupDialog = true;
            }
        }

        // Stores the intent with its consumed extras removed, so later getIntent calls, such as in
        // showPushDialogFromIntent, see this intent.
        setIntent(intent);

        // An unavailable page falls back to SUBSCRIBE when it passes the check with true and
        // SUBSCRIBE itself is available, and to HOME otherwise. Example: FINDER fails with false,
        // passes with true, and SUBSCRIBE is available, so SUBSCRIBE is returned.
        if (pt != null && !PageNavigator.isPageAvailable(this, pt, false)) {
            pt = PageNavigator.isPageAvailable(this, pt, true) &&
                PageNavigator.isPageAvailable(this, IPageNavigator.PageType.SUBSCRIBE,
                    false) ? IPageNavigator.PageType.SUBSCRIBE : IPageNavigator.PageType.HOME;
        }

        return pt;
    }

    private IPageNavigator.PageType getPageTypeFromExtras (final Intent intent) {

        // The default of -1 is below every ordinal, so a missing extra gives null. Only ordinals
        // from HOME through SETTINGS inclusive are accepted, which relies on the enum's order.
        final int ordinal = intent.getIntExtra("pagetype", -1);

        if (ordinal >= IPageNavigator.PageType.HOME.ordinal() && ordinal <= IPageNavigator.PageType.SETTINGS.ordinal()) {

            final IPageNavigator.PageType pt = IPageNavigator.PageType.values()[ordinal];

            // SAFE_HOME shows HOME and sets checkSafeHomeUrl, which makes onResumeFragments
            // refresh the current fragment once.
            if (pt == IPageNavigator.PageType.SAFE_HOME) {
                ActivationHelper.getInstance();
                this.checkSafeHomeUrl = !"https://portal.example/iframe/sso/".isEmpty();
                return IPageNavigator.PageType.HOME;
            } else if (pt == IPageNavigator.PageType.STATISTICS) {
                // Statistics open through UiHelper when available, and HOME is returned as the
                // page either way. Example: the ordinal of STATISTICS with the page unavailable
                // gives HOME and nothing else.
                if (PageNavigator.isPageAvailable(this,
                    IPageNavigator.PageType.STATISTICS, true)) {
                    UiHelper.showProtectionStatistics();
                }
                return IPageNavigator.PageType.HOME;
            } else if (pt == IPageNavigator.PageType.UNINSTALL) {
                return IPageNavigator.PageType.HOME;
            } else if (pt == IPageNavigator.PageType.ABOUT) {
                return IPageNavigator.PageType.HOME;
            } else if (pt == IPageNavigator.PageType.YOUNITED) {
                return IPageNavigator.PageType.HOME;
            } else if (pt == IPageNavigator.PageType.SETTINGS) {
                // Settings open as their own screen when available, and HOME stays as the page
                // underneath.
                if (PageNavigator.isPageAvailable(this, IPageNavigator.PageType.SETTINGS,
                    false)) {
                    UiHelper.openSettings(this, false);
                }
                return IPageNavigator.PageType.HOME;
            } else {
                return pt;
            }
        }
        return null;
    }

    @Override
    public void onNewIntent (final Intent intent) {

        // Resolving also consumes extras and may set showStartupDialog for the next onPostResume.
        final IPageNavigator.PageType pt = resolvePageType(intent);

        if (pt != null) {

            // Navigates at once only while resumed; otherwise the page waits in pendingPageType
            // for onResumeFragments.
            if (!isPaused) {
                pageNavigator.navigateTo(pt);
            } else {
                pendingPageType = pt;
            }

        }
    }

    /**
     * Set during intent resolution and used, then cleared, in onPostResume.
     */
    private boolean showStartupDialog = false;

    @Override
    public void onResume () {
        super.onResume();
        isPaused = false;
        ComponentHelper.trackDeviceState(this, "onResume");
        // A redirect clears the startup dialog request so it cannot show when the user returns.
        if (isFinishing() ||
            UiHelper.redirectToBackgroundRestrictionWarning(this) ||
            UiHelper.redirectToSetupIfNeeded(this)) {
            showStartupDialog = false;
            return;
        }

        // Returning here skips every registration below. onPause still calls the remove methods,
        // but it does not unregister the connectivity receiver because connectivityFilter is still
        // null.
        if (UiHelper.redirectToRuntimePermissionsIfNeeded(this)) {
            return;
        }

        final ApplicationSettings appSettings = ApplicationSettings.getInstance();

        // A child profile that signed in while parental control is off gets the activation screen
        // with request code 8000, which onActivityResult checks.
        if (appSettings.getBoolean(
            ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)
            && appSettings.getBoolean(
            ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD) &&
            !ParentalControlSettings.getInstance().isParentalControlEnabled()) {

            final Intent intent = new Intent(getApplicationContext(),
                DigitalParentingActivationActivity.class);
            startActivityForResult(intent, 8000);
        }

        // Each registration here is paired with a removal in onPause.
        appSettings.addListener(this);
        SecurityFeatureManager.getInstance().getRemoteCommands().addListener(antiTheftSettingsListener);
        ExploitationProtection.getInstance();
        ExploitationProtection.getParentalControlSettings().addListener(parentalControlSettingsListener);

        String currentLanguage = "";

        try {
            // getISO3Language throws MissingResourceException when no three-letter code exists,
            // and the empty string is used then. On the first resume lastLanguage is null, so even
            // "" counts as a change and the cache is cleared.
            currentLanguage = Locale.getDefault().getISO3Language();
        } catch (final MissingResourceException e) {
            currentLanguage = "";
        }

        if (!currentLanguage.equals(lastLanguage)) {
            lastLanguage = currentLanguage;
            FeatureViewTitleTextSizeSetter.clearCache();
        }

        // Push messages that arrive while in the foreground go to pushMessageProcessor, which
        // turns them into dialog messages.
        ProtectionManager.getInstance().registerReceiver(this, this.pushMessageProcessor, ServiceReason.PUSH_FOREGROUND);

        // A new filter is built on each resume; being non-null marks the receiver as registered
        // for onPause.
        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, connectivityFilter);
    }

    @Override
    public void onPostResume () {
        super.onPostResume();
        if (handler != null) {
            // Refreshes all page warnings on every resume; the null check covers an onCreate that
            // returned early.
            handler.sendEmptyMessage(MESSAGE_UPDATE_INTERFACE_STATE);
        }

        ProtectionManager.getInstance().getScanStateHandler().setActive(true, this);

        // The flag is cleared before the switch, so one request produces at most one startup
        // action.
        if (this.showStartupDialog) {
            this.showStartupDialog = false;
            final ApplicationStartupDialogType type = ApplicationStartupDialogTypeProvider.getStartupDialogType(MainActivity.this);

            switch (type) {
                case Home:
                    pageNavigator.navigateTo(IPageNavigator.PageType.HOME);
                    break;
                case Subscribe:
                    pageNavigator.navigateTo(IPageNavigator.PageType.SUBSCRIBE);
                    break;
                case SafeLoginRequired:
                    final Intent safeLoginIntent = new Intent(MainActivity.this, SafeLoginRequiredActivity.class);
                    // These screens are started with FLAG_ACTIVITY_NEW_TASK.
                    safeLoginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.startActivity(safeLoginIntent);
                    break;
                case Statistics:
                    UiHelper.showProtectionStatistics();
                    break;
                case RateAndReviewRequest:
                    RateAndReviewRequestDialogFragment dialogFragment = new RateAndReviewRequestDialogFragment();
                    dialogFragment.shown = true;
                    dialogFragment.show(getSupportFragmentManager(), null);
                    break;
                case SidegradePromoDialog:
                    Intent sideGradeIntent = new Intent(MainActivity.this, SidegradePromoActivity.class);
                    sideGradeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.startActivity(sideGradeIntent);
                    break;
                case EulaUpdated:
                    final Intent eulaIntent = new Intent(MainActivity.this, EulaUpdatedActivity.class);
                    eulaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.startActivity(eulaIntent);
                    break;
                case PushNotificationDialog:
                    showPushDialogFromIntent();
                    break;
                default:
                    break;
            }
        }

        // The pending push marker is cleared whether or not a dialog was shown.
        ApplicationStartupDialogTypeProvider.setPushNotificationPending(false);
    }

    @Override
    public final void onResumeFragments () {
        super.onResumeFragments();
        // Applies a page that was deferred while paused, once the fragments have resumed, and
        // clears it so it is applied only once.
        if (pendingPageType != null) {
            pageNavigator.navigateTo(pendingPageType);
            pendingPageType = null;
        }
        if (checkSafeHomeUrl) {
            final BaseFragment fragment = pageNavigator.currentFragment;
            // The refresh happens only if the current fragment exists and is ready; the flag is
            // cleared in every case, so it is not retried.
            if (fragment != null && fragment.isReady()) {
                UiHelper.refreshFeature(fragment);
            }
            checkSafeHomeUrl = false;
        }
    }

    @Override
    public void onBackPressed () {
        // Back from any page but HOME returns to HOME first, and only back on HOME reaches the
        // default handling.
        if (pageNavigator.currentPage != IPageNavigator.PageType.HOME) {
            pageNavigator.navigateTo(IPageNavigator.PageType.HOME);
        } else
            try {
                super.onBackPressed();
            } catch (final IllegalStateException e) {
                e.getMessage();
            }

    }

    @Override
    public void onPause () {
        isPaused = true;
        if (pageNavigator != null)
        {
            // Remembers the visible page so that onResumeFragments and onSaveInstanceState bring
            // back the same page.
            pendingPageType = pageNavigator.currentPage;
        }
        final ApplicationSettings appSettings = ApplicationSettings.getInstance();
        appSettings.removeListener(this);
        SecurityFeatureManager.getInstance().getRemoteCommands().removeListener(this.antiTheftSettingsListener);
        ExploitationProtection.getInstance();
        ExploitationProtection.getParentalControlSettings().removeListener(parentalControlSettingsListener);
        ProtectionManager.getInstance().unregisterReceiver(this, ServiceReason.PUSH_FOREGROUND);

        // Unregisters only when onResume reached registration; calling unregisterReceiver for a
        // receiver that is not registered would throw IllegalArgumentException.
        if (connectivityFilter != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityFilter = null;
        }

        super.onPause();
    }

    @Override
    public void onDestroy () {
        if (handler != null) {
            // Drops every queued message and callback, so none runs after the activity is
            // destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        ProtectionManager.getInstance().getScanStateHandler().setActive(false, this);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState (final Bundle outState) {
        final BaseFragment fragment = pageNavigator.currentFragment;
        final boolean isBaseFeatureView = fragment != null && BaseFeatureView.class.isAssignableFrom(
            fragment.getClass());
        // A feature view's open dialog is hidden before the state is saved.
        if (isBaseFeatureView) {
            BaseFeatureView.class.cast(fragment).hideCurrentDialog();
        }
        super.onSaveInstanceState(outState);
        // Saves pendingPageType, falling back to HOME's ordinal when it is null.
        outState.putInt(CUR_PAGE_KEY,
            pendingPageType == null ? IPageNavigator.PageType.HOME.ordinal() : pendingPageType.ordinal());
        outState.putBundle(FRAGMENT_ARGUMENTS_KEY, fragmentArguments);
    }

    /**
     * Sets the ANTI_VIRUS warning to MEDIUM when the feature is disabled, or when it is enabled
     * and there are infections, a running scan or a temporary mobile data block. Example: enabled,
     * no infections, idle scanner and data allowed gives NONE.
     */
    private void updateAntiVirusState () {
        final boolean hasVirusInfections =
            ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.INFECTION_STATUS);
        // A scan counts as running only if the scan handler is not idle and SCAN_STARTED is also
        // set.
        final boolean isScanRunning =
            !ProtectionManager.getInstance().getScanStateHandler().isIdle() &&
                ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.SCAN_STARTED);
        final boolean isMobileDataBlockedBySettings =
            ApplicationSettings.getInstance().getInt(ApplicationSettings.Key.AV_DATA_USAGE) == 1;
        // The setting value 1 is passed inverted as the second argument; a false result from
        // UsageGuard counts as a temporary block.
        final boolean isMobileDataBlockedTemporarily = !UsageGuard.isAllowed(this,
            !isMobileDataBlockedBySettings);

        final boolean isWarning = ProtectionFeature.ANTI_VIRUS.isEnabled(this) ?
            hasVirusInfections || isScanRunning || isMobileDataBlockedTemporarily : true;

        pageNavigator.setPageWarning(IPageNavigator.PageType.ANTI_VIRUS,
            isWarning ? PageNavigator.PageWarningLevel.MEDIUM : PageNavigator.PageWarningLevel.NONE);
    }

    @Override
    public final void onServiceStateChanged (final ServiceState state,
                                             final TimeRecord timeRecord) {

        // While paused, super is skipped and HOME is queued, so the next resume shows HOME in
        // place of the page remembered by onPause.
        if (isPaused) {
            pendingPageType = IPageNavigator.PageType.HOME;
            return;
        }

        super.onServiceStateChanged(state, timeRecord);

        // After the state change, a page that is no longer available is replaced by HOME.
        // MESSAGE_FCM_TOKEN_UPDATE also gets here, with null arguments.
        if (!PageNavigator.isPageAvailable(this, pageNavigator.currentPage, true)) {
            pageNavigator.navigateTo(IPageNavigator.PageType.HOME);
        }
    }

    /**
     * Reacts only to ENABLE_REMOTE_ANTITHEFT changes among remote command settings, by asking for
     * a warning refresh; the key must be a RemoteCommand.Setting or the cast throws.
     */
    class AntiTheftSettingsChangedListener implements Listener {

        private MainActivity activity = MainActivity.this;

        private AntiTheftSettingsChangedListener () {
        }

        @Override
        public final void onSettingChanged (final Object key) {
            switch (RemoteCommand.Setting.class.cast(key)) {
                case ENABLE_REMOTE_ANTITHEFT:
                    this.activity.handler.sendEmptyMessage(MESSAGE_UPDATE_INTERFACE_STATE);
                    break;
            }
        }
    }

    private final AntiTheftSettingsChangedListener antiTheftSettingsListener =
        new AntiTheftSettingsChangedListener();

    /**
     * Reacts only to PARENTAL_CONTROL_ENABLED changes by asking for a warning refresh; the key
     * must be a ParentalControlSettings.SettingKey or the cast throws.
     */
    class ParentalControlSettingsChangedListener implements Listener {

        private MainActivity activity = MainActivity.this;

        private ParentalControlSettingsChangedListener () {
        }

        @Override
        public final void onSettingChanged (final Object key) {
            if (ParentalControlSettings.SettingKey.class.cast(key) == ParentalControlSettings.SettingKey.PARENTAL_CONTROL_ENABLED) {
                this.activity.handler.sendEmptyMessage(MESSAGE_UPDATE_INTERFACE_STATE);
            }
        }
    }

    private final ParentalControlSettingsChangedListener parentalControlSettingsListener =
        new ParentalControlSettingsChangedListener();

    @SuppressLint("DefaultLocale")
    @Override
    public boolean handleMessage (final Message msg) {

        // Known codes return true; any other code falls through and returns false, so the
        // Handler's own handleMessage runs.
        switch (msg.what) {
            case MESSAGE_UPDATE_INTERFACE_STATE:
                // While paused nothing is updated; onPostResume posts this code again on the next
                // resume.
                if (!isPaused) {
                    {
                        // SAFE_BROWSER is flagged when browsing protection and parental control
                        // are both disabled, or when a browser choice is still needed.
                        final boolean warning =
                            (!ProtectionFeature.BROWSING_PROTECTION.isEnabled(this)
                                && !ProtectionFeature.PARENTAL_CONTROL.isEnabled(this))
                                || SafeBrowserFragment.needsBrowserChoice((Context) this);
                        pageNavigator.setPageWarning(IPageNavigator.PageType.SAFE_BROWSER,
                            warning ? PageNavigator.PageWarningLevel.MEDIUM : PageNavigator.PageWarningLevel.NONE);
                    }
                    updateAntiVirusState();
                    {
                        // FINDER is flagged while device admin is not enabled.
                        final boolean warning = !DeviceAdminManager.getInstance().isAdminEnabled();
                        pageNavigator.setPageWarning(IPageNavigator.PageType.FINDER,
                            warning ? PageNavigator.PageWarningLevel.MEDIUM : PageNavigator.PageWarningLevel.NONE);
                    }
                    final boolean isParental = ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD);
                    final boolean isLoggedInSafe = ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL);
                    {
                        // PARENTAL_CONTROL is flagged for a child profile that has not signed in
                        // to remote app control.
                        final boolean warning = isParental && !isLoggedInSafe;
                        pageNavigator.setPageWarning(IPageNavigator.PageType.PARENTAL_CONTROL,
                            warning ? PageNavigator.PageWarningLevel.MEDIUM : PageNavigator.PageWarningLevel.NONE);
                    }
                }
                return true;

            case MESSAGE_SCANSTATERECEIVER_CLEAR_OWNER: {
                final ScanStateHandler scanStateHandler = ProtectionManager.getInstance().getScanStateHandler();
                // A running scan is stopped even while paused; only the UI refresh waits for the
                // resumed state.
                if (scanStateHandler.isScanning()) {
                    scanStateHandler.stopScan();
                }
                if (!isPaused) {
                    handler.sendEmptyMessage(MESSAGE_UPDATE_INTERFACE_STATE);
                }
            }
            return true;

            case MESSAGE_CONNECTIVITY_CHANGE:
                if (!isPaused) {
                    final ScanStateHandler scanStateHandler = ProtectionManager.getInstance().getScanStateHandler();
                    final Class<?> activityClass = scanStateHandler.getActivityClass();
                    final PageNavigator pn = pageNavigator;
                    final PageNavigator.PageItem item = pn.pageItems.get(IPageNavigator.PageType.ANTI_VIRUS);
                    // Points the ANTI_VIRUS page entry at the class from the scan handler; the
                    // entry keeps this class for later navigation too, and the page is shown again
                    // only if it is the current page.
                    item.fragmentClass = activityClass;
                    if (pn.currentPage == IPageNavigator.PageType.ANTI_VIRUS) {
                        pn.showFragment(item.fragmentClass);
                    }
                    updateAntiVirusState();
                }
                return true;
            case MESSAGE_RELEASE_NOTES_DISPLAY:
                // Starts UpdateHelperActivity with dialog code 3 and request code 0; the result
                // reaches onActivityResult and then the current fragment.
                final Intent releaseNotes = new Intent(this, UpdateHelperActivity.class);
                releaseNotes.putExtra(
                    "updatehelper.starting_dialog_code",
                    3
                );
                startActivityForResult(releaseNotes, 0);
                return true;
            case MESSAGE_START_UPDATE_HELPER_ACTIVITY:
                // Starts the stored intent once and clears it, so a repeated message does nothing.
                if (pendingUpdateHelperIntent != null) {
                    startActivity(pendingUpdateHelperIntent);
                    pendingUpdateHelperIntent = null;
                }
                return true;
            case MESSAGE_SHOW_PUSH_DIALOG_FRAGMENT:
                // msg.obj holds the parsed push message; when newInstance returns null, no dialog
                // is shown.
                final PushNotificationMessage data = PushNotificationMessage.class.cast(msg.obj);
                final PushNotificationDialog pushDialog = PushNotificationDialog.newInstance(data);
                if (pushDialog != null) {
                    pushDialog.shown = true;
                    pushDialog.show(getSupportFragmentManager(), null);
                }
                return true;
            case MESSAGE_FCM_TOKEN_UPDATE:
                onServiceStateChanged(null, null);
                return true;

        }

        final int what = msg.what;
        return false;
    }

    /**
     * Registered only between onResume and onPause; it ignores other actions and null intents and
     * leaves the work to handleMessage.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (final Context context, final Intent intent) {
            if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                handler.sendEmptyMessage(MESSAGE_CONNECTIVITY_CHANGE);
            }
        }
    };

    /**
     * Holds the billing helperFragment that dispose, setOperationStartedListener, launchPurchase
     * and onActivityResult share.
     */
    private final IabActivityHelper iabActivityHelper = new IabActivityHelper();

    @SuppressLint("DefaultLocale")
    @Override
    public void onActivityResult (final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final IabActivityHelper helper = iabActivityHelper;
        final boolean handledByBilling;
        // Billing sees a result only when in-app purchase is offered and the helper fragment is
        // present; otherwise every result goes to the current fragment.
        if (UiHelper.hasInAppPurchaseOption(getResources()) && helper.hasHelperFragment(getSupportFragmentManager())) {
            final PurchaseFragment fragment = helper.helperFragment;
            // Purchase results are consumed by billing; when the client is not ready they are swallowed
            handledByBilling = requestCode != 12345 ? false
                : fragment.verifier == null ? false
                : fragment.state != PurchaseFragment.State.PURCHASING ? true
                : fragment.verifier.handleActivityResult(requestCode, resultCode, data);
        } else {
            handledByBilling = false;
        }

        if (!handledByBilling) {
            // Request code 8000 comes from the activation screen started in onResume.
            if (requestCode == 8000) {
                ActivationHelper.getInstance();
                if ( "https://%1$s.api.example/client-api/v3/clients/me/products/app".isEmpty() == false &&
                     ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD) &&
                     ParentalControlSettings.getInstance().isParentalControlEnabled() == false) {
                    this.finish(); // Do not continue if user didn't login in Digital Parenting
                }
            }
            // Every unhandled result is forwarded, including 8000 results after finish() was
            // called above.
            pageNavigator.currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void dispose () {
        final IabActivityHelper helper = iabActivityHelper;
        // Does nothing unless in-app purchase is offered.
        if (UiHelper.hasInAppPurchaseOption(getResources())) {
            final Product fragmentManager = getSupportFragmentManager();
            // Reuse an attached billing fragment or attach a new one
            helper.helperFragment = (PurchaseFragment) fragmentManager.findFragmentByTag(PurchaseFragment.class.getSimpleName());
            if (helper.helperFragment == null) {
                // A new fragment gets two empty strings, BillingUIObserver and the stored user
                // UUID setting.
                helper.helperFragment = PurchaseFragment.create("", "", BillingUIObserver.class,
                    ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_USER_UUID));
                fragmentManager.beginTransaction().add(helper.helperFragment, PurchaseFragment.class.getSimpleName()).commit();
            }
        }
    }

    @Override
    public final void setOperationStartedListener (
        final IPurchaseOperationStartedListener operationStartedListener) {
        final IabActivityHelper helper = iabActivityHelper;
        // Does nothing, and never calls the listener, unless in-app purchase is offered and the
        // helper fragment is present.
        if (UiHelper.hasInAppPurchaseOption(getResources()) && helper.hasHelperFragment(getSupportFragmentManager())) {
            final SubscriptionManager sm = SubscriptionManager.getInstance();
            final ServiceState state = sm.getServiceState();
            final boolean hasActiveSubscription = UiHelper.isPurchaseAllowed(sm.getSubscriptionInfo(), null, state, 14);
            final String productId = IabActivityHelper.buildLicenseJson(this);
            final PurchaseFragment fragment = helper.helperFragment;
            // The newPurchase flag is the inverse of UiHelper.isPurchaseAllowed for the current
            // subscription and state, and is set only when a verifier exists.
            final boolean newPurchase = !hasActiveSubscription;
            if (fragment.verifier != null) {
                fragment.verifier.newPurchase = newPurchase;
            }
            helper.helperFragment.beginVerification(productId);
            // The listener is told only after verification has begun; a null listener is skipped.
            if (operationStartedListener != null) {
                operationStartedListener.onOperationStarted();
            }
            return;
        }
    }

    @Override
    public final void launchPurchase () {
        final IabActivityHelper helper = iabActivityHelper;
        final Product fragmentManager = getSupportFragmentManager();
        if (UiHelper.hasInAppPurchaseOption(getResources()) && helper.hasHelperFragment(fragmentManager)) {
            AppDialog.dismissDialog("iab_dialog_purchase", this);
            // commitAllowingStateLoss lets the removal go through even after instance state was
            // saved, where commit would throw.
            if (helper.helperFragment.isAdded()) {
                fragmentManager.beginTransaction().remove(helper.helperFragment).commitAllowingStateLoss();
            }
            // Release the billing service connection and detach the billing fragment
            final PurchaseFragment fragment = helper.helperFragment;
            if (fragment.verifier != null) {
                final BillingClient client = fragment.verifier;
                if (client.serviceConnection != null) {
                    // Unbinds only when a context exists and the service is bound; the connection
                    // fields are cleared either way.
                    if (client.context != null && client.isBound) {
                        client.context.unbindService(client.serviceConnection);
                    }
                    client.isBound = false;
                    client.serviceConnection = null;
                    client.service = null;
                }
                fragment.verifier = null;
                // The state is reset only when a client existed.
                fragment.state = PurchaseFragment.State.IDLE;
            }
            // After this, dispose has to run again before billing can be used.
            helper.helperFragment = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected (final MenuItem item) {
        final int id = item.getItemId();

        // Without a drawer toggle, every item returns true and super is never called.
        if (drawerToggle != null) {
            final DrawerToggle toggle = drawerToggle;
            final boolean handledByToggle;
            if (item != null && item.getItemId() == android.R.id.home && toggle.drawerIndicatorEnabled) {
                // Toggle the start drawer from the home button
                final View startDrawer = toggle.drawerLayout.ˏ(8388611);
                // Which of the two layout calls runs depends on the check on the looked-up view;
                // the second path needs a non-null view and throws IllegalArgumentException when
                // the lookup returns null.
                if (startDrawer != null ? DrawerLayout.ʽ(startDrawer) : false) {
                    toggle.drawerLayout.ˎ(8388611);
                } else {
                    final DrawerLayout layout = toggle.drawerLayout;
                    final View drawerView = layout.ˏ(8388611);
                    if (drawerView == null) {
                        throw new IllegalArgumentException("No drawer view found with gravity LEFT");
                    }
                    layout.ˋ(drawerView);
                }
                handledByToggle = true;
            } else {
                handledByToggle = false;
            }

            if (!handledByToggle) {
                switch (id) {
                    case android.R.id.home:
                        // Home goes back to HOME from any other page and reports the item as
                        // handled even when HOME is already shown.
                        if (pageNavigator.currentPage != IPageNavigator.PageType.HOME) {
                            pageNavigator.navigateTo(IPageNavigator.PageType.HOME);
                        }
                        return true;

                }

                // Items the toggle did not handle and that are not home go to the default
                // handling.
                return super.onOptionsItemSelected(item);
            }
        }

        return true;

    }

    private final PushMessageProcessor pushMessageProcessor = new PushMessageProcessor() {
        @Override
        public final boolean shouldAbort (final Bundle payload) {
            try {
                final PushNotificationMessage pushData = PushMessageProcessor.parseMessage(payload);
                final Message msg = handler.obtainMessage(MESSAGE_SHOW_PUSH_DIALOG_FRAGMENT, pushData);
                handler.sendMessage(msg);
            } catch (final URISyntaxException e) { /* Ignore invalid push messages */ }
            return true;
        }
    };

    /**
     * Reads the stored intent's push payload, queues its dialog, and removes both extras so the
     * same intent cannot show the dialog twice.
     */
    private void showPushDialogFromIntent () {
        final Intent intent = getIntent();

        final boolean hasPushNotificationPayload = intent.getBooleanExtra("intent_show_push_dialog", false);

        if (hasPushNotificationPayload) {
            final Bundle payload = intent.getBundleExtra("intent_push_dialog_data");
            try {
                final PushNotificationMessage data = PushMessageProcessor.parseMessage(payload);
                final Message msg = handler.obtainMessage(MESSAGE_SHOW_PUSH_DIALOG_FRAGMENT, data);
                handler.sendMessage(msg);
            } catch (final URISyntaxException e) { /* Ignore invalid push messages */
            }

            intent.removeExtra("intent_show_push_dialog");
            intent.removeExtra("intent_push_dialog_data");
        }

        // The pending push marker is cleared even when the intent carried no push payload.
        ApplicationStartupDialogTypeProvider.setPushNotificationPending(false);
    }
}
