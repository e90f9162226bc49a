package com.telteno.ms.ui;

import com.telteno.ms.R;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.TouchDelegate;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.engine.RuntimePermissionCategory;
import com.telteno.ms.reputation.WebReputationManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import core.ActivationCodeFormatter;
import app.core.ActivationHelper;
import app.core.ActivityHost;
import app.core.AdminChecks;
import app.core.BaseFragment;
import app.core.ComponentHelper;
import app.core.DeviceIdProvider;
import app.core.LearnMoreConfig;
import app.core.PrefStore;
import app.core.ProtectionFeature;
import app.core.ProtectionFeature.AccessLevel;
import app.core.ProtectionManager;
import app.core.SubscriptionManager;
import app.core.TimeRecord;

public final class UiHelper
{
	static boolean shouldShowUpsell() {
		return false;
	}
	
	/**
	 * Matches three groups of four uppercase letters or digits, each separator hyphen optional.
	 * Both "ABCD-1234-EFGH" (14 chars) and "ABCD1234EFGH" (12 chars) match.
	 */
	public static final Pattern activationCodePattern = Pattern
			.compile("^[A-Z0-9]{4}-?[A-Z0-9]{4}-?[A-Z0-9]{4}$");

	/**
	 * The filters run in order: character check, then length, then uppercase. The pattern must
	 * still validate the result, because isLetterOrDigit also accepts non-ASCII letters.
	 */
	public static final InputFilter[] activationCodeFilters = {
			// only allow alphanumeric chars or '-'
			new InputFilter() {
				public CharSequence filter(CharSequence source, int start,
						int end, Spanned dest, int dstart, int dend) {
					// One disallowed character rejects the whole inserted chunk, so a paste
					// containing a space is dropped entirely.
					for (int i = start; i < end; i++) {
						char c = source.charAt(i);
						if (!Character.isLetterOrDigit(c) && c != '-') {
							return "";
						}
					}
					return null; // keep original
				}
			},
			// max 14 chars
			new InputFilter.LengthFilter(14),
			// convert lower to upper case
			new InputFilter.AllCaps(), };

	public static boolean isSmallScreen(Activity activity) {
		PackageManager pm = activity.getPackageManager();

		// Checking if the app is running in Android TV mode: do not allow to lock the orientation.
		if (pm.hasSystemFeature("com.google.android.tv")) {
			// TV devices never count as small, so their orientation is never locked.
			return false;
		} else {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// Pixels divided by density gives dp, and either dimension under 550 dp counts as
			// small. For example, 1080x2340 px at density 3.0 is 360x780 dp, which is small.
			return metrics.widthPixels / metrics.density < 550f
					|| metrics.heightPixels / metrics.density < 550f; // 550 dip
		}
	}

    public static void checkTag(View view){
        if (view.getTag() != null) {
            view.getTag();
        }
    }

	public static void lockOrientationForSmallScreen(Activity activity) {
		if (isSmallScreen(activity)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	public static void lockOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	/**
	 * Returns true when it has started another activity and finished the caller, in which case the
	 * caller should stop its own setup.
	 */
	public static boolean redirectToSetupIfNeeded(Activity activityToRedirect) {
		final MobileSecurityApplication app = (MobileSecurityApplication) activityToRedirect
				.getApplicationContext();
		boolean redirectNeeded = true;
		if (app.isInitialized()) {
			final FsmsUpdateInformation updateInfo = FsmsUpdateInformation
					.getInstance(app);
			final String activationCode = ApplicationSettings.getInstance()
					.getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE);
			// A stored activation code that differs from the subscription code forces a redirect
			// to the splash screen. A null stored code does not.
			final boolean reinitialize = activationCode != null
					&& !activationCode.equals(updateInfo.getSubCode());
			// An Undefined service state also means setup has not completed.
			if (!reinitialize
					&& updateInfo.getServiceState() != ServiceState.Undefined) {
				redirectNeeded = false;
				// The EULA check runs only once setup is otherwise complete, and it sends the user
				// to the EULA screen instead of the splash screen.
				if (!ApplicationSettings.getInstance().getBoolean(
						ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED)) {
					final Intent eulaActivity = new Intent(
							MobileSecurityApplication.getAppContext(),
							EulaActivity.class);
					activityToRedirect.startActivity(eulaActivity);
					activityToRedirect.finish();
					return true;
				}
			}
		}

		if (redirectNeeded) {
			final Intent splashScreen = new Intent(activityToRedirect,
					SplashScreenActivity.class);
			activityToRedirect.startActivity(splashScreen);
			activityToRedirect.finish();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Redirects to {@link BackgroundRestrictionWarningActivity} if device is
	 * Android P and above and user has restricted (optionally) background app
	 * usage for Mobile Security.
	 *
	 * @param activityToRedirect activity that is finished when redirecting
	 * @return true if redirect is needed.
	 * */
	public static boolean redirectToBackgroundRestrictionWarning(
			Activity activityToRedirect) {

		/** Get an instance of application context */
		final Context context = MobileSecurityApplication.getAppContext();

		boolean isBackgroundAppRestricted = false;

		// The background restriction check exists only from Android P onward. Earlier versions
		// never redirect.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {

			isBackgroundAppRestricted = LearnMoreConfig.isBackgroundRestricted(
					(ActivityManager) context
							.getSystemService(Context.ACTIVITY_SERVICE))
					.booleanValue();

			// if restricted, redirect to the warning activity
			if (isBackgroundAppRestricted) {
				// Launch intent for warning activity
				final Intent backAppRestrictedIntent = new Intent(
						activityToRedirect,
						BackgroundRestrictionWarningActivity.class);

				// Start the warning activity
				activityToRedirect.startActivity(backAppRestrictedIntent);
				activityToRedirect.finish();
				return true;
			}
		}

		return false;
	}

	/**
	 * Opens the runtime permission query for the startup permissions if any of them is needed.
	 *
	 * @param activity Activity which starts the permission query.
	 * @return true if the permission query was started.
	 */
	public static boolean redirectToRuntimePermissionsIfNeeded(Activity activity) {
		if (RuntimePermissionCategory.STARTUP.hasMissingPermissions(activity)) {
			final Intent intent = new Intent(activity, RuntimePermissionsActivity.class);
			// The category is passed as its ordinal, so the receiving side depends on the enum's
			// declaration order.
			intent.putExtra("permission_query_category", RuntimePermissionCategory.STARTUP.ordinal());
			// The result arrives in the caller's onActivityResult with request code 48711.
			activity.startActivityForResult(intent, 48711);
			return true;
		}
		return false;
	}

	//CHECKSTYLE:OFF Complexity.
	//CHECKSTYLE:OFF Hidden Field

	/**
	 * Builds an error message based on code and shows it in a dialog.
	 *
	 * @param code
	 *            Error code.
	 * @return Result of showing the dialog, or null if the code has no message.
	 */
	public static String buildErrorMessageDialog(final int code, final AppDialog.IDialogListener listener,
												 final ActivityHost host, final String showerTag) {

		String errorMessage = "";

		// Codes -11, 1 and -1 produce no message, so no dialog is shown and null is returned.
		// Unlisted codes get the generic unknown-error text.
		switch (code) {

		case -29: {
			errorMessage = host.getString(R.string.fsms_activation_err_phone_state_permission_missing, "Guardly");
			break;
		}

		case -28: // fall through
		case -21: // fall through
		case -8: // fall through
		case -6: {
			// The same failure codes show different texts depending on whether a service state has
			// already been set.
			if (SubscriptionManager.getInstance().getServiceState() != ServiceState.Undefined) {
				errorMessage = host.getString(R.string.fsms_activation_activation_failed);
			} else {
				errorMessage = host.getString(R.string.fsmc_update_information_codes_do_not_match);
			}
			break;
		}

		case -27: {
			errorMessage = host.getString(2131689933);
			break;
		}

		case -26: {
			errorMessage = host.getString(2131690019);
			break;
		}

		case -25: // fall through
		case -18: // fall through
		case -17: // fall through
		case -12: // fall through
		case -10: // fall through
		case -9: // fall through
		case -7: // fall through
		case -5: {
			errorMessage = host.getString(2131689717);
			break;
		}

		case -23: {
			errorMessage = host.getString(2131690020);
			break;
		}

		case -22: {
			errorMessage = host.getString(2131689690);
			break;
		}

		case -20: {
			errorMessage = host.getString(2131689689);
			break;
		}

		case -19: {
			errorMessage = host.getString(2131690219);
			break;
		}

		case -14: {
			errorMessage = host.getString(2131690194);
			break;
		}

		case -13: {
			errorMessage = host.getString(2131689731);
			break;
		}

		case -11: // fall through
		case 1: {
			errorMessage = null;
			break;
		}

		case -4: {
			errorMessage = host.getString(2131690189);
			break;
		}

		case -3: {
			errorMessage = host.getString(2131689934);
			break;
		}

		case -2: {
			errorMessage = host.getString(2131690145);
			break;
		}

		case -1: {
			errorMessage = null;
			break;
		}

		default: {
			errorMessage = host.getString(R.string.fSms_err_unknown);
			break;
		}
		}

		// isEmpty also covers the null message cases.
		if (!TextUtils.isEmpty(errorMessage)) {
			Bundle args = new Bundle();
			args.putString("title", host.getString(R.string.dialog_title_error));
			args.putString("message", errorMessage);
			return AppDialog.showMessageDialog(106, args, showerTag, host, listener);
		}

		return null;
	}

	/**
	 * Helper method to create an error dialog with message that corresponds to the given error code.
	 *
	 * @param code Error code.
	 * @param host Host in which the dialog is shown.
	 */
	public static String createErrorDialog(final int code, final AppDialog.IDialogListener listener,
										 final ActivityHost host, final String showerTag) {
		return UiHelper.buildErrorMessageDialog(code, listener, host, showerTag);
	}

	/**
	 * Helper to launch the Quick tips activity.
	 *
	 * @param ca Activity of the caller, cannot be null.
	 * @param qtOption Tip category.
	 * @param data Bundle with extra data for QuickTipsActivity. Can be null.
	 */
	public static void showQuickTips(final Activity ca, final int qtOption, final Bundle data) {

		Intent launchIntent = new Intent(ca, QuickTipsActivity.class);

		if (data != null) {
			launchIntent.putExtras(data);
		}

		// The type extra is added after the bundle, so it overrides the same key in data.
		launchIntent.putExtra("com.telteno.fsms.QuickTipsType", qtOption);

		ca.startActivity(launchIntent);
	}

	/**
	 * Formats the user input while filling activation code edittext. See {link
	 * ActivationCodeFormatter} javadoc for format used.
	 *
	 * @param code
	 *            the code to format
	 * @return formatted activation code, or null if called with null argument
	 */
	public static String formatActivationCode(String code) {
		// Only uppercase letters and digits survive, so input must be uppercased first. For
		// example, "abcd-1234" becomes "1234". A null input is returned unchanged.
		if (code != null) {
			code = code.replaceAll("[^A-Z0-9]", "");
			code = ActivationCodeFormatter.format(code);
		}
		return code;
	}

	public static String formatFileSize(Context context, long bytes) {
		// Values under 1024 are shown in bytes. Larger values are shown only in kilobytes, so 1536
		// becomes 1.5 and 10 MB becomes 10240.0.
		if (bytes < 1024) {
			return context.getString(R.string.fsmc_unit_bytes_s, bytes);
		}

		float kilos = bytes / 1024f;

		return context.getString(R.string.fsmc_unit_kb, kilos);
	}

	// look for [FSMS_MNC], [FSMS_MCC], [FSMS_SUBCODE] and [FSMS_AFFILIATE_ID],
	// [FSMS_LANGUAGE], [FSMS_LANG_CODE], [FSMS_IMSI] in the given string and replaces
	// those with proper values
	public static String replacePlaceholders(Context context, String in) {

		// in must not be null, since contains is called on it directly.
		String out = in;

		// The MCC is the first three IMSI digits and the MNC the next two. For example, IMSI
		// "244051234567890" gives MCC "244" and MNC "05". Without an IMSI, both placeholders are
		// replaced with empty text.
		if (in.contains("[FSMS_MNC]") || in.contains("[FSMS_MCC]")) {

			String mcc = null;
			String mnc = null;
			String operator = DeviceIdProvider.getImsi(context);
			if (operator != null && operator.length() != 0) {
				mcc = operator.substring(0, 3);
			}
			operator = DeviceIdProvider.getImsi(context);
			if (operator != null && operator.length() != 0) {
				mnc = operator.substring(3, 5);
			}

			if (mcc == null) {
				mcc = "";
			}
			if (mnc == null) {
				mnc = "";
			}

			out = in.replace("[FSMS_MCC]", mcc).replace("[FSMS_MNC]", mnc);
		}

		if (out.contains("[FSMS_SUBCODE]")) {
			out = out.replace("[FSMS_SUBCODE]", FsmsUpdateInformation.getInstance(context).getSubCode());
		}

		if (out.contains("[FSMS_AFFILIATE_ID]")) {
			out = out.replace("[FSMS_AFFILIATE_ID]", "0");
		}

		if (out.contains("[FSMS_LANGUAGE]")) {
			out = out.replace("[FSMS_LANGUAGE]", Locale.getDefault().getLanguage());
		}

		// for one brand, imsi must be excluded
		final String imsi = DeviceIdProvider.getImsi(context);
		if (imsi == null && "Guardly".equals("Telcorp") && out.contains("[FSMS_IMSI]")) {
			// remove imsi from store url
			out = out.replace("imsi=[FSMS_IMSI]&", "");
		}

		if (out.contains("[FSMS_IMSI]")) {
			// A missing IMSI replaces the placeholder with empty text.
			out = out.replace("[FSMS_IMSI]", (imsi == null) ? "" : imsi);
		}

		// use our own lang code
		out = out.replace("[FSMS_LANG_CODE]", "1");

		return out;
	}

	/** @return the complete URL for the purchase link as a string */
	public static String getPurchaseUrl() {
		// replace variables
		Context context = MobileSecurityApplication.getAppContext();
		String url = FsmsUpdateInformation.getInstance(context).getUrl();
		if (url.equals("http://") // empty string
				|| url.equals("http://www.vendor.example/estore/avmobile") || !URLUtil.isNetworkUrl(url)) {
			url = "https://store.vendor.example/cgi-bin/addcart?ARTICLE_ID=FSBP&SUBSCODE=[FSMS_SUBCODE]&MCC=[FSMS_MCC]&MNC=[FSMS_MNC]&AFFILIATE_ID=[FSMS_AFFILIATE_ID]&LANG_CODE=[FSMS_LANG_CODE]&TYPE=PURC";
		}

		url = replacePlaceholders(context, url);
		return url;
	}

	/** Handles all the user actions in the subscription view */
	public static void handleAction(String action, Context context, ActivityHost activity, IPurchaseOperationStartedListener listener) {
		if (action.equals("IS_SUBSCRIPTION_ESTORE")) {
			openUrl(context, getPurchaseUrl());
		} else if (action.equals("IN_APP_PURCHASE")) {
			// When not subscribed, activity must implement IabActivityHelper.IIabWrapper, or the
			// cast fails. Unknown actions are ignored.
			if (SubscriptionManager.getInstance().getServiceState() == ServiceState.Subscribed) {
				AdminChecks.startSubscriptionFlow(context);
			} else {
				((IabActivityHelper.IIabWrapper) activity).setOperationStartedListener(listener);
			}
		} else if (action.equals("IS_SUBSCRIPTION_UPSELL")) {
			// The stored user, activation code and license identifiers are cleared before the
			// login screen opens.
			final PrefStore prefs = ApplicationSettings.getInstance();
			prefs.putValue(ApplicationSettings.Key.SAFE_USER_UUID, null);
			prefs.putValue(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, null);
			prefs.putValue(ApplicationSettings.Key.SAFE_LICENSE_UUID, null);

			activity.startActivity(new Intent(MobileSecurityApplication.getAppContext(), SafeLoginActivity.class));
		}
	}

	/**
	 * Get the possible subscription card options available to the current subscription state.
	 * @param res
	 * @return the possible subscription card options available to the current subscription state
	 */
	public static ArrayList<String> getAvailableOptions(Resources res, boolean enterNewCodeOption) {
		final SubscriptionManager sm = SubscriptionManager.getInstance();
		ArrayList<String> result;

		final ServiceState serviceState = sm.getServiceState();
		final TimeRecord subscriptionInfo = sm.getSubscriptionInfo();

		result = new ArrayList<String>();
		final String[] advs = res.getStringArray(R.array.fSms_subscription_google_play_purchase_advertisement_descriptions);

		// Subscribed users are offered at most IN_APP_PURCHASE. Everyone else gets every
		// configured entry in resource order, minus the quick-tips marker and, unless requested,
		// the enter-new-code entry.
		if (serviceState == ServiceState.Subscribed) {
			if (Arrays.asList(advs).contains("IN_APP_PURCHASE")) {
				result.add("IN_APP_PURCHASE");
			}
		} else {
			for (String adv : advs) {
				if (adv.equals("IS_SUBSCRIPTION_QUICKTIPS_VISIBLE")) {
					continue;
				}
				if(!enterNewCodeOption && adv.equals("IS_SUBSCRIPTION_ENTER_NEW_CODE")) {
					continue;
				}
				result.add(adv);
			}
		}

		return result;
	}

	/**
	 * Gives labels for current subscription card option selections
	 * @param r
	 * @return labels for current subscription card option selections
	 */
	public static CharSequence[] getOptionLabels(Resources r) {
		ArrayList<String> adns = getAvailableOptions(r, false);
		ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
		// Only the estore and SMS-confirmed options get a label. Other options are dropped, so the
		// label array can be shorter than the option list and indexes need not line up.
		for (String adn : adns) {
			if (adn.equals("IS_SUBSCRIPTION_ESTORE")) {
				labels.add(r.getString(R.string.fSms_subscription_estore));
			} else if (adn.equals("IS_SUBSCRIPTION_SMS_CONFIRMED")) {
				labels.add(r.getString(R.string.fSms_subscription_learn_more));
			}

		}
		return labels.toArray(new CharSequence[labels.size()]);
	}

	/**
	 * Checks whether purchasing is allowed for the given subscription information and state
	 * @return true if purchasing is allowed
	 */
	public static boolean isPurchaseAllowed(TimeRecord subscriptionInfo, ArrayList<String> availableOptions,
			ServiceState state, final int initializeDaysRemaining) {
		// A null option list means no restriction. The day count must be strictly greater, so with
		// initializeDaysRemaining 7, daysSince 7 is refused and 8 is allowed.
		return (subscriptionInfo.daysSince() > initializeDaysRemaining)
				&& (state == ServiceState.Valid || state == ServiceState.Trial)
				&& (availableOptions == null || availableOptions.contains("IN_APP_PURCHASE"));
	}

	/**
	 * Checks if "Enter new code" option is available
	 * @param r
	 * @return true or false based on availablity of the option
	 */
	public static boolean hasEnterNewCodeOption(Resources r) {
		final String[] advs = r.getStringArray(R.array.fSms_subscription_google_play_purchase_advertisement_descriptions);
		for (String adv : advs) {
			if (adv.equals("IS_SUBSCRIPTION_ENTER_NEW_CODE")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows a toast (the argument message) if the view is disabled
	 * @param ct
	 * @param v
	 * @param message
	 * @return true or false based on enablity of view
	 */
	public static boolean showDisabledToast(Context ct, View v, int message) {
		// Views other than these two types always return false and show no toast.
		if (v instanceof FsmsSettingItem) {
			if (!((FsmsSettingItem) v).enabled) {
				Toast.makeText(ct, message, Toast.LENGTH_SHORT).show();
				return true;
			}
		} else if (v instanceof FsmsButton && !((FsmsButton)v).enabled) {
				Toast.makeText(ct, message, Toast.LENGTH_SHORT).show();
				return true;
		}
		return false;
	}

	/**
	 * Shows a Toast based on subscription
	 * @param ct
	 * @param message
	 */
	public static void showSubscriptionToast(Context ct, int message) {
		TimeRecord timeRecord = SubscriptionManager.getInstance().getSubscriptionInfo();
		// The given message is shown only for a positive day count and a type other than CAT_5,
		// CAT_6 or CAT_7. Otherwise the trial-over text is shown.
		if (timeRecord.daysSince() > 0
				&& timeRecord.type != TimeRecord.Category.CAT_5
				&& timeRecord.type != TimeRecord.Category.CAT_6
				&& timeRecord.type != TimeRecord.Category.CAT_7) {
			Toast.makeText(ct, message, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(ct, R.string.fSms_subscription_your_trial_is_over, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * This is an overloaded method to show toast if view is disabled
	 * @param ct
	 * @param v
	 * @return true or false based on enablity of view
	 */
	public static boolean showDisabledToastDefault(Context ct, View v) {
		return showDisabledToast(ct, v, R.string.fSms_invalid_state_purchase);
	}

	public static String getProductName() {
		final Context context = MobileSecurityApplication.getAppContext();
		final ArrayList<String> options = getAvailableOptions(
				context.getResources(), false);
		// Checks run in order: an in-app purchase option wins, then "none" for a device with
		// neither activation nor a stored code, then the service state. Any other state gets the
		// fixed fallback name.
		if (options.contains("IN_APP_PURCHASE")) {
			return context.getString(R.string.acb_category_marketplace_fsmsc);
		}

		ActivationHelper.getInstance();
		if (!"https://portal.vendor.example/iframe/-sso/guardly/".isEmpty()) {
			ActivationHelper.getInstance();
			if (!ActivationHelper.isActivated()
					&& TextUtils.isEmpty(ApplicationSettings.getInstance()
							.getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE))) {
				return context.getString(R.string.fsms_none);
			}
		}

		if (SubscriptionManager.getInstance().getServiceState() == ServiceState.Subscribed) {
			return context.getString(R.string.fSms_category_paid);
		} else if (SubscriptionManager.getInstance().getServiceState() == ServiceState.Free
				|| SubscriptionManager.getInstance().getServiceState() == ServiceState.Expired
				|| SubscriptionManager.getInstance().getServiceState() == ServiceState.Trial) {
			return context.getString(R.string.fSms_category_none);
		}

		return "Guardly Security Service";
	}

	public static boolean hasInAppPurchaseOption(Resources r) {
		final String[] advs = r.getStringArray(R.array.fSms_subscription_google_play_purchase_advertisement_descriptions);
		for (String adv : advs) {
			if (adv.equals("IN_APP_PURCHASE")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens a given url using the device Internet browser.
	 *
	 * To ensure getting the URL to a browser under any and all circumstances the browser is searched using intent
	 * resolver.
	 * If allowed, the in-app browser is used. Otherwise the user specified default browser is tried. If there is none
	 * or it does not support the activity intent, Chrome is tried. If that is not installed, the first exported
	 * activity capable of handling it is used.
	 *
	 * @param ctx Context.
	 * @param url URL of the site to be opened.
	 */
	public static void openUrl(Context ctx, final String url) {
		// A null or empty URL does nothing.
		if (url != null && url.length() != 0) {

			// Create an intent either for a specified browser or the default browser if specified
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse(url));
			// The clone is taken before any component is set, so a failed explicit launch can fall
			// back to an intent that still lets the system choose the handler.
			Intent backupIntent = (Intent) browserIntent.clone();

			// in-app browser could be used
			boolean openUrlChrome = WebReputationManager.getReputationStatus() != -9;
			ProtectionFeature feature = ProtectionFeature.BROWSING_PROTECTION;
			AccessLevel accessLevel = ProtectionFeature.AccessLevel.forCurrentSubscription();
			// The in-app browser is used only when the feature is granted and the reputation
			// status is exactly -9. Any other status goes to an external browser.
			if (accessLevel.grantsAccess(ctx, feature) && !openUrlChrome) {
				// in-app browser
				browserIntent.setClass(ctx, BrowserActivity.class);
				ctx.startActivity(browserIntent);
			} else {
				// check for default browser...
				ResolveInfo res = ComponentHelper.resolveDefaultActivity(ctx, browserIntent);

				if (res != null) {
					// default browser found
					//CHECKSTYLE:OFF precedence
					//CHECKSTYLE:OFF missing
					final ActivityInfo info = res.activityInfo;
					// The app's own BrowserActivity is skipped as a default here, so this path
					// never reopens the in-app browser. The activity must be exported because it
					// is launched explicitly by class name.
					if (!info.name.equals(BrowserActivity.class.getName()) && info.exported) {
						browserIntent.setClassName(info.applicationInfo.packageName, info.name);
						// Any exception from the explicit launch falls through to the Chrome or
						// resolver search, using the unmodified backup intent.
						try {
							// Try to open the URL with the specified or default browser
							ctx.startActivity(browserIntent);
							// Open success
							return;
						} catch (Exception e) {
							// Continue with the unmodified intent.
							browserIntent = backupIntent;
						}
					}
				}

				// try opening URL with Google Chrome, if available
				if (DeviceIdProvider.isPackageInstalled(ctx, "com.android.chrome")) {
					browserIntent.setPackage("com.android.chrome");
					ctx.startActivity(browserIntent);
				} else {
					// Search for any app that can open URL
					PackageManager pm = ctx.getPackageManager();
					// 0x10000 is PackageManager.MATCH_DEFAULT_ONLY, so only activities that accept
					// the DEFAULT category are listed.
					List<ResolveInfo> activities = pm.queryIntentActivities(browserIntent, 0x10000);

					Iterator<ResolveInfo> itr = activities.iterator();
					while (itr.hasNext()) {
						ResolveInfo ri = itr.next();
						// Every activity in BrowserActivity's own package is excluded. The first
						// exported match wins, and if none matches no browser is started.
						if (!ri.activityInfo.packageName.equals(ctx.getPackageName())
								&& ri.activityInfo.exported) {
							browserIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
							ctx.startActivity(browserIntent);
							break;
						}
					}
				}
			}
		}
	}

    @SuppressWarnings("checkstyle:hiddenfield")
	public static void refreshFeature(final BaseFragment fragment) {
		if (fragment instanceof BaseFeatureView) {
			((BaseFeatureView) fragment).checkUnsubscribePrompt();
		}
	}

	/**
	 * Gets the subscription state category derived from the subscription information.
	 *
	 * @return subscription state
	 */
	public static int getSubscriptionState() {
		final TimeRecord record = SubscriptionManager.getInstance().getSubscriptionInfo();

		// Order matters: CAT_6 maps to CAT_1 and CAT_7 to CAT_2 before the day count is checked.
		// Any other type except CAT_5 gives CAT_2 when daysSince is 0 or more, and CAT_5 when it
		// is negative.
		if (record.type == TimeRecord.Category.CAT_1 || record.type == TimeRecord.Category.CAT_6) {
			return TimeRecord.Category.CAT_1;
		} else if (record.type == TimeRecord.Category.CAT_7) {
			return TimeRecord.Category.CAT_2;
		} else if (record.daysSince() >= 0 && record.type != TimeRecord.Category.CAT_5) {
			return TimeRecord.Category.CAT_2;
		} else {
			return TimeRecord.Category.CAT_5;
		}
	}

	// replaces the alpha of the given color with 0xAA
	public static int toTranslucentColor(int color) {
		// The & binds tighter than |, so the RGB bits are kept and the alpha is forced to 0xAA.
		// For example, 0xFF336699 becomes 0xAA336699, and a fully transparent 0x00336699 also
		// becomes 0xAA336699.
		return 0xffffff & color | 0xaa000000;
	}

	public static String showDialog(String showerTag, ActivityHost host, AppDialog.IDialogListener listener) {
		return AppDialog.showConfirmDialog(212, null, showerTag, host, listener);
	}

	/**
	 * Result of the dialog that asks to end the subscription before signing in: the positive
	 * button (result 2) opens the sign-in.
	 */
	public static void handleActivationResult(Activity activity, int result) {
		if (result == 2) {
			openSubscriptionFlow(activity, 3);
		}
	}

	/** The screen size class of the device (Configuration.SCREENLAYOUT_SIZE_*). */
	public static int detectScreenLayout() {
		return MobileSecurityApplication.getAppContext().getResources().getConfiguration().screenLayout
				& android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public static void openSubscriptionFlow(Activity activity, int option) {
		// Options other than 2 and 3 do nothing.
		if (option == 2) {
			AdminChecks.startSubscriptionFlow(activity);
			return;
		}
		if (option == 3) {
			activity.startActivity(new Intent(MobileSecurityApplication.getAppContext(), SafeLoginActivity.class));
		}
	}

	/** Show protection statistics dialog */
	public static void showProtectionStatistics() {
		final Context context = MobileSecurityApplication.getAppContext();
		final Intent intent = new Intent(context, ProtectionStatisticsActivity.class);
		// NEW_TASK is required because the activity is started from the application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(ProtectionStatisticsActivity.EXTRA_FROM_SETTINGS, false);

		context.startActivity(intent);
		ProtectionManager.getInstance().localStats.resetExpiry();
		ProtectionService.ensureStarted(context);
	}

	/** Just open the Settings view */
	public static void openSettings(Context context, boolean doUninstall) {
		final Intent intent = new Intent();
		// The child settings screen is used only when both flags are set. It does not receive the
		// do_uninstall extra.
		if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING) &&
			ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
			intent.setClass(context, SettingsActivityChild.class);
        } else {
		    intent.setClass(context, SettingsActivity.class);
		    intent.putExtra("do_uninstall", doUninstall);
        }
        // CLEAR_TOP closes activities above an existing settings instance in the task instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * Sets background top and bottom inset values for given view
	 *
	 * @see <a
	 *      href="https://developer.android.com/guide/topics/resources/drawable-resource.html#LayerList">LayerDrawable</a>
	 * @param view
	 *            View which background to operate with.
	 * @param top
	 *            top inset in pixels
	 * @param bottom
	 *            bottom inset in pixels
	 */
	public static void setBackgroundInset(View view, int top, int bottom) {
		Drawable background = view.getBackground();

		if (background == null) {
			return;
		}

		// Only a LayerDrawable background is changed, and it must have at least two layers because
		// index 1 is inset.
		if (!LayerDrawable.class.isAssignableFrom(background.getClass())) {
			return;
		}

		// Padding is read before the layer inset changes and written back afterwards, so the view
		// keeps its own padding.
		int paddingBottom = view.getPaddingBottom();
		int paddingTop = view.getPaddingTop();
		int paddingLeft = view.getPaddingLeft();
		int paddingRight = view.getPaddingRight();

		LayerDrawable layer = (LayerDrawable)background;
		// inset the layer at index 1
		layer.setLayerInset(1, 0, top, 0, bottom);

		view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}


	// enhance operator specific URLs for separate handling of languages
	public static String appendLanguageParams(String url) {
		// Null or empty input yields null, not an unchanged URL.
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		Uri.Builder b = Uri.parse(url).buildUpon();
		Context context = MobileSecurityApplication.getAppContext();
		String language = LearnMoreConfig.getLocaleTag(context);
		b.appendQueryParameter("lang", language);
		// For example, "en-US" produces lang=en-US and locale=en_US.
		b.appendQueryParameter("locale", language.replace("-", "_"));
		return b.build().toString();
	}

	public interface ITextViewLinkCallback {
		void onLinkClicked(View v, URLSpan span);
	}

	// set clickable links on text view
	public static void setHtmlTextWithLinks(TextView textView, String html, final ITextViewLinkCallback callback) {
		CharSequence htmlText = Html.fromHtml(html);

		final SpannableStringBuilder clickablesBuild = new SpannableStringBuilder(htmlText);

		// Each URLSpan is replaced by a ClickableSpan over the same range and flags, so a tap
		// calls the callback instead of opening the URL. callback must not be null once a link is
		// tapped.
		for (final URLSpan span : clickablesBuild.getSpans(0, htmlText.length(), URLSpan.class)) {
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					callback.onLinkClicked(widget, span);
				}
			};

			int start = clickablesBuild.getSpanStart(span);
			int end = clickablesBuild.getSpanEnd(span);
			int flags = clickablesBuild.getSpanFlags(span);
			clickablesBuild.setSpan(clickableSpan, start, end, flags);
			clickablesBuild.removeSpan(span);
		}

		textView.setText(clickablesBuild);
		// Without LinkMovementMethod, the ClickableSpans would not receive taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		// The tag keeps the parsed HTML text, not the span-rewritten builder.
		textView.setTag(htmlText);
	}

	public static void openAppStore(Context context) {
		// In case the marketplace app is installed, let's launch it
		boolean marketUrlOpened = false;
		PackageManager packageManager = context.getPackageManager();
		Intent marketPlaceIntent = null;

		boolean marketPlacePackageInstalled = false;
		try {
			packageManager.getPackageInfo("", 0);
			marketPlacePackageInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}

		if (marketPlacePackageInstalled) {
			marketPlaceIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
			ResolveInfo info = packageManager.resolveActivity(marketPlaceIntent, 0);
			if (info == null) {
				marketPlaceIntent = packageManager.getLaunchIntentForPackage("");
			}
			context.startActivity(marketPlaceIntent);
			marketUrlOpened = true;
		}

		// If market application not found - try with the market URL
		if (!marketUrlOpened) {
			marketPlaceIntent = new Intent(Intent.ACTION_VIEW);
			marketPlaceIntent.setData(Uri.parse("market://details?id="));

			if (marketPlaceIntent.resolveActivity(packageManager) != null) {
				context.startActivity(marketPlaceIntent);
			}
		}
	}

	/**
	 * Resets the protection data and restarts the app from the splash screen.
	 * @param context
	 */
	public static void restartToSplash(Context context) {
		// forcibly reset all data
		ProtectionManager.getInstance().reset(context);

		// start splash screen
		final Intent intent = new Intent(context, SplashScreenActivity.class);
		// NEW_TASK is needed for a non-activity context, and CLEAR_TASK drops the existing back
		// stack. The data reset above runs before the splash screen starts.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/**
	 * Creates a layer drawable from two drawable resources.
	 * The first resource is the bottom layer, the second is drawn on top of it.
	 *
	 * @return drawable
	 * @param resources
	 * @param drawableIds Drawable resources of the two layers
	 */
	public static LayerDrawable createLayerDrawable(Resources resources, int... drawableIds) {

		// prepare layer drawables for use
		Drawable layers[] = new Drawable[2];
		int i = 0;
		// Only the first two ids are used. Fewer than two throws ArrayIndexOutOfBoundsException,
		// and any extra ids are ignored.
		for (int index = 0; index < 2; index++) {
			layers[i] = resources.getDrawable(drawableIds[index]);
			i++;
		}
		LayerDrawable layerDrawable = new LayerDrawable(layers);

		return layerDrawable;
	}

	/**
	 * Run after the view is laid out, for example via post. Before layout the hit rect is empty.
	 */
	public static class TouchResizer implements Runnable {
		private final View view; ///< View that should extend it's touch area.
		private final int left; ///< Width of dead zone.
		private final int right; ///< Width of dead zone.
		private final int top; ///< Height of dead zone.
		private final int bottom; ///< Height of dead zone.
		public TouchResizer(final View toTouch) {
			view = toTouch;

			left = 20;
			right = 20;
			top = 20;
			bottom = 20;
		}

		public void run() {
			// get button rect
			final Rect rect = new Rect();
			view.getHitRect(rect);

			// Each side grows by 20 px, so a 100x40 hit rect becomes 140x80.
			rect.left -= left;
			rect.right += right;
			rect.top -= top;
			rect.bottom += bottom;

			final TouchDelegate buttonTouchDelegate = new TouchDelegate(rect, view);

			// A parent holds only one TouchDelegate, so this replaces any delegate already set. A
			// parent that is not a View gets nothing.
			if (View.class.isInstance(view.getParent())) {
				((View) view.getParent()).setTouchDelegate(buttonTouchDelegate);
			}
		}
	}
}
