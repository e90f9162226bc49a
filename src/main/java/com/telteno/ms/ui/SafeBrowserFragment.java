/*
 * Shows the safe-browsing status screen: a status icon, title and colour, a description, a list of
 * browsers with the bundled safe browser appended, and a section asking the user to make the safe
 * browser the system default. updateStatus recomputes all of it on resume, when the service
 * connects, and when MSG_UPDATE_STATUS is posted on handler after a browsing-protection or
 * parental-control setting changes. Below API 23 onCreateView binds SafeBrowsingService and
 * registers a callback; its scan-state reports travel through handler to handleMessage, which
 * restyles the stock browser row. Views are assigned in onCreateView, so updateStatus must not run
 * before it. Listeners live from onResume to onPause, and the binding lasts until onDestroyView.
 */
package com.telteno.ms.ui;

import com.telteno.ms.R;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.browserhistory.ISafeBrowsingService;
import com.telteno.ms.browserhistory.ISafeBrowsingServiceCallback;
import com.telteno.ms.browserhistory.SafeBrowsingService;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.ArrayList;
import java.util.List;

import app.core.ExploitationProtection;
import app.core.Listener;
import app.core.ProtectionFeature;

public class SafeBrowserFragment extends BaseFeatureView implements
        View.OnClickListener, Listener, Handler.Callback {

    private ImageView statusIcon;
    private TextView statusText;
    private TextView descriptionText;
    private Button actionButton;
    private View browserSection;
    private View browserSettingsRow;
    private TextView browserInfoText;

    private Activity activity;

    private LinearLayout listWrapperLayout;

    /**
     * Keys are compared by identity, so only the ENABLE_BROWSING_PROTECTION constant itself
     * triggers a refresh. Posting MSG_UPDATE_STATUS instead of calling updateStatus runs the
     * refresh from the handler queue, where onPause's removeCallbacksAndMessages drops it if the
     * fragment pauses first.
     */
    @Override
    public final void onSettingChanged(Object key) {
        if (key == ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION) {

            handler.sendEmptyMessage(MSG_UPDATE_STATUS);
        }
    }

    @Override
    protected final String getKeyPrefix() {
        return "SafeBrowserFragment";
    }

    /**
     * A separate object, because the fragment itself is the listener registered with
     * ApplicationSettings. This one is added to the parental control settings in onResume and
     * removed in onPause, always as the single instance held in parentalControlListener.
     */
    class ParentalControlSettingsChangedListener implements Listener {

        @Override
        public final void onSettingChanged(Object key) {
            if (key == ParentalControlSettings.SettingKey.PARENTAL_CONTROL_ENABLED) {
                handler.sendEmptyMessage(MSG_UPDATE_STATUS);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The safe browsing service is only bound below API 23
        if (android.os.Build.VERSION.SDK_INT < 23) {
            // serviceBound takes the bindService result. When it is false, onServiceConnected
            // ignores any connection and onDestroyView skips unregistering and unbinding. On API
            // 23 and up it stays false, so safeBrowsingService stays null and refreshBrowserList
            // lists only the safe browser.
            serviceBound = getActivity().bindService(
                    new Intent(this.getActivity(), SafeBrowsingService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);
        }

        View rootView = inflater.inflate(R.layout.safe_browser_feature_view,
                container, false);

        UiHelper.checkTag(rootView);

        ImageView iconView = (ImageView) rootView.findViewById(R.id.image);
        iconView.setImageResource(R.drawable.icon_browser);

        statusIcon = (ImageView) rootView.findViewById(R.id.status_icon);
        statusText = (TextView) rootView.findViewById(R.id.status_text);
        descriptionText = (TextView) rootView
                .findViewById(R.id.status_description);
        actionButton = (Button) rootView
                .findViewById(R.id.browser_setting_button);
        // The action button and browser rows without a launch intent both send clicks to onClick,
        // which tells them apart by view id.
        actionButton.setOnClickListener(this);
        browserSection = rootView.findViewById(R.id.browserSection);
        browserSettingsRow = rootView.findViewById(R.id.browserSettingsRow);
        browserInfoText = (TextView) rootView.findViewById(R.id.browserInfo);

        listWrapperLayout = (LinearLayout) rootView
                .findViewById(R.id.list_wrapper);

        // The list stays hidden until updateStatus finds protection on. listContentLayout is the
        // inner container that refreshBrowserList clears and refills.
        listWrapperLayout.setVisibility(View.GONE);
        listContentLayout = (LinearLayout) rootView
                .findViewById(R.id.list_content);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregister event receiver
        if (serviceBound) {
            if (safeBrowsingService != null)
                try {
                    // The callback is unregistered before unbinding so the service stops reporting
                    // to this fragment. A RemoteException is ignored and unbinding still follows.
                    safeBrowsingService.unregister(safeBrowsingCallback);
                } catch (RemoteException e) {
                }
            this.getActivity().unbindService(serviceConnection);
            // Clearing the flag makes a connection callback arriving after this point return
            // early, and keeps a repeated onDestroyView from unbinding again.
            serviceBound = false;
        }

        super.onDestroyView();
    }

    @Override
    public void onAttach(android.app.Activity activity) {

        super.onAttach(activity);
        // Stored for createDefaultSpan, whose span opens quick tips with this activity.
        this.activity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();

        ExploitationProtection.getInstance();
        // Listeners added here are removed in onPause, so setting changes reach the fragment only
        // while it is resumed. The updateStatus call below catches any change made while it was
        // paused.
        ExploitationProtection.getParentalControlSettings()
                .addListener(parentalControlListener);
        ApplicationSettings.getInstance().addListener(this);

        FeatureViewTitleTextSizeSetter.fitStatusTitle(statusText);
        updateStatus();
    }

    @Override
    public void onPause() {
        // unregister notifier for changes to settings
        ExploitationProtection.getInstance();
        ExploitationProtection.getParentalControlSettings()
                .removeListener(parentalControlListener);

        ApplicationSettings.getInstance().removeListener(this);
        // Dropping every pending message also drops undelivered scan-state reports, so scanState
        // and infectionCount keep the last values handled before the pause.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    private static final int MSG_UPDATE_STATUS = 0;
    private static final int MSG_UPDATE_SCAN_STATE = 1;
    private static final int MSG_SHOW_TOAST = 2;

    /**
     * Returns false for unknown codes, which lets the Handler's own handleMessage run when used as
     * a Handler.Callback. MSG_UPDATE_SCAN_STATE carries the scan state in arg1 and the infection
     * count in arg2. addBrowserItem also calls this method directly to replay cached values onto a
     * new row.
     */
    @Override
    public boolean handleMessage(Message message) {
        boolean handled = true;
        switch (message.what) {
        case MSG_UPDATE_SCAN_STATE:
            // Reports that arrive once serviceBound is false are ignored, so no restyling happens
            // when the service was never bound.
            if (!serviceBound)
                break;
            // Cached so that a row rebuilt later by refreshBrowserList gets the same appearance.
            scanState = message.arg1;
            infectionCount = message.arg2;
            if (browserItemView != null) {
                // Update the appearance of the tracked browser list item
                TextView labelView = (TextView) browserItemView
                        .findViewById(R.id.item_label);

                // State 0 means a scan is running. With label Browser and count 3, the row reads
                // "Browser [<scanning text>  3]" and is disabled and grey; any other state
                // restores the plain label, enabled and black.
                if (scanState == 0) {
                    labelView
                            .setText(String.format(
                                    browserLabel + " [%s  %d]",
                                    getActivity().getResources().getString(
                                            R.string.infection_status_scanning),
                                    infectionCount));
                    browserItemView.setEnabled(false);
                    getActivity();
                    labelView.setTextColor(0xFFBFBFBF);
                } else {
                    labelView.setText(browserLabel);
                    browserItemView.setEnabled(true);
                    getActivity();
                    labelView.setTextColor(0xFF000000);
                }
            }
            break;
        case MSG_UPDATE_STATUS:
            updateStatus();
            break;

        case MSG_SHOW_TOAST:
            Toast.makeText(getActivity(),
                    R.string.safe_popup_different_settings,
                    Toast.LENGTH_LONG).show();
            break;

        default:
            handled = false;
            break;
        }

        return handled;
    }

    /**
     * Handles the action button and browser rows that have no launch intent; rows with an intent
     * get their own listener in addBrowserItem. The explanation text differs when parental control
     * is enabled.
     */
    @Override
    public void onClick(View v) {
        // If the feature is unavailable, the disabled toast handles the click
        if (UiHelper
                .showDisabledToast(
                        MobileSecurityApplication.getAppContext(),
                        v,
                        ProtectionFeature.PARENTAL_CONTROL.isEnabled(
                                SafeBrowserFragment.this.getActivity())
                                ? R.string.app_faded_explanation_safe_browser_managed
                                : R.string.app_faded_explanation_safe_browser)) {
            return;
        }

        // Browser rows carry ids from their label hash, so only a match with the action button's
        // id leads further.
        if (v.getId() == actionButton.getId()) {
            BrowserPackageInfo info = resolveDefaultBrowser(getActivity());
            if (info != null && BrowserActivity.class.getName().equals(info.packageName)) {
                /* Default browser is already the safe browser */
            }
            // A null result covers both no resolvable handler and the system chooser. Otherwise
            // some default exists, possibly the safe browser itself, and the general system
            // Settings screen opens in a new task.
            if (info == null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"))); // Open any URL to get an default browser selection dialog
            } else {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * The span ignores the clicked widget and opens quick tips with the activity saved in
     * onAttach, passing 0 and null.
     */
    @Override
    protected final ClickableSpan createDefaultSpan() {

        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                UiHelper.showQuickTips(activity, 0, null);
            }
        };
    }

    /**
     * The same instance is passed to addListener in onResume and to removeListener in onPause.
     */
    private final ParentalControlSettingsChangedListener parentalControlListener = new ParentalControlSettingsChangedListener();

    /**
     * browserItemView and browserLabel refer to the row for the com.android.browser package.
     * addBrowserItem sets them so scan-state messages know which row to restyle.
     */
    private View browserItemView = null;
    private String browserLabel = null;
    private boolean serviceBound = false;

    /**
     * Registered with the service in onServiceConnected and unregistered in onDestroyView. The
     * state goes into arg1 and the count into arg2 of MSG_UPDATE_SCAN_STATE.
     */
    private final ISafeBrowsingServiceCallback safeBrowsingCallback = new ISafeBrowsingServiceCallback.Stub() {

        @Override
        public void onStateChanged(int state, int count) {
            // Use handler to switch to main thread to access UI components
            handler.sendMessage(handler.obtainMessage(MSG_UPDATE_SCAN_STATE,
                    state, count));
        }
    };

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every reader checks for
     * null and skips the service when it is absent.
     */
    private ISafeBrowsingService safeBrowsingService = null;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Ignores a connection that arrives after onDestroyView cleared serviceBound.
            if (!serviceBound)
                return;
            safeBrowsingService = ISafeBrowsingService.Stub
                    .asInterface(service);
            try {
                // A failed registration is ignored; the fragment then gets no scan-state reports,
                // but updateStatus still runs.
                safeBrowsingService.register(safeBrowsingCallback);
            } catch (RemoteException ex) {
            }

            // Refreshes now because the list can include the service's browser packages only once
            // the interface is available.
            updateStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped. Scan reports stop until onServiceConnected runs again
            // and registers the callback anew.
            safeBrowsingService = null;
        }
    };

    /**
     * packageName receives the resolved activity's class name from resolveDefaultBrowser, not a
     * package name, and callers compare it with BrowserActivity's class name. label is the owning
     * application's label.
     */
    static class BrowserPackageInfo {
        final String packageName;
        final CharSequence label;

        public BrowserPackageInfo(String packageName, CharSequence label) {
            this.packageName = packageName;
            this.label = label;
        }
    }

    /**
     * Inflates one row, sets its icon and label, and appends it to listContentLayout. Clicks go to
     * this fragment unless a launch intent is given, in which case the row starts that intent. The
     * view id comes from label.hashCode(), so two rows with the same label share an id.
     */
    private void addBrowserItem(String label, Drawable icon, Intent intent,
            String packageName) {
        final View browserItem = getActivity().getLayoutInflater().inflate(
                R.layout.select_browser_listitem, null);
        browserItem.setOnClickListener(this);
        browserItem.setId(label.hashCode());

        ImageView iconView = (ImageView) browserItem
                .findViewById(R.id.item_icon);
        iconView.setImageDrawable(icon);

        TextView labelView = (TextView) browserItem
                .findViewById(R.id.item_label);

        // Keep track of the stock Android browser item
        if ("com.android.browser".equals(packageName)) {
            browserItemView = browserItem;
            browserLabel = label;
        }
        labelView.setText(label);
        // For the stock browser row, the cached scanState and infectionCount are replayed
        // synchronously through handleMessage, so a rebuilt row at once shows a running scan. This
        // takes effect only while serviceBound is true.
        if (browserItemView == browserItem)
            handleMessage(handler.obtainMessage(MSG_UPDATE_SCAN_STATE,
                    scanState, infectionCount));

        if (intent != null)
            browserItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    SafeBrowserFragment.this.getActivity().startActivity(intent);
                }
            });

        listContentLayout.addView(browserItem);
    }

    private LinearLayout listContentLayout;

    /**
     * Populate the browsers list
     */
    private void refreshBrowserList() {

        // Clearing first makes repeated updateStatus calls rebuild the rows rather than duplicate
        // them.
        listContentLayout.removeAllViews();

        // Only list the service's browsers if parental control is disabled
        if (!ProtectionFeature.PARENTAL_CONTROL.isEnabled(getActivity())) {

            // Query the list of browser packages from the service
            List<String> browserPackages = null;
            if (safeBrowsingService != null) {
                try {
                    browserPackages = safeBrowsingService.getBrowserPackages();
                } catch (RemoteException ex) {
                }
            }
            // Fall back to an empty list if the service gave no answer
            if (browserPackages == null) {
                browserPackages = new ArrayList<String>();
            }

            PackageManager packageManager = getActivity()
                    .getPackageManager();

            // Find the browsers on the device
            for (String pkg : browserPackages) {
                // Listed packages that are not installed throw NameNotFoundException and are
                // skipped. getLaunchIntentForPackage returns null for a package without a launcher
                // activity, leaving that row's clicks to the fragment's onClick.
                try {
                    PackageInfo pi = packageManager.getPackageInfo(pkg, 0);
                    addBrowserItem(
                            (String) pi.applicationInfo.loadLabel(packageManager),
                            pi.applicationInfo.loadIcon(packageManager),
                            packageManager.getLaunchIntentForPackage(
                                    pi.packageName), pkg);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
            }
        }

        // Add the safe browser to the list
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(getActivity().getApplicationContext(),
                BrowserActivity.class);

        getResources();
        // The safe browser row is appended last in every case, even when parental control hides
        // the service's list. Its null package name means it is never tracked as the stock browser
        // or restyled by scan state.
        addBrowserItem("F-Safe Browser", this
                .getResources().getDrawable(R.drawable.ico_browser), intent,
                null);
    }

    /**
     * Starts at 1, a non-zero value that handleMessage treats as not scanning, so rows built
     * before any report show the plain label.
     */
    private int scanState = 1;
    private int infectionCount = 0;

    /**
     * A signed-in child profile gets a fixed layout and returns early. Otherwise the description,
     * protection state, browser list and default-browser section are set. statusWarning, raised
     * when protection is off or another default browser is set, picks the title colour.
     */
    private void updateStatus() {
        Resources resources = getResources();
        String safeName = getString(R.string.safe_browser_on);
        boolean statusWarning = false;

        // Both flags must be set. This branch hides the status icon and the default-browser
        // section and sets the title black directly, skipping the colour logic below.
        if (ApplicationSettings
                .getInstance()
                .isSet(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)
                && ApplicationSettings
                        .getInstance()
                        .isSet(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {

            statusText.setText(resources
                    .getString(R.string.safe_browser_on));
            listWrapperLayout.setVisibility(View.VISIBLE);
            refreshBrowserList();
            statusIcon.setVisibility(View.GONE);
            descriptionText.setText(getString(R.string.child_parental_desc,
                    safeName));
            browserSection.setVisibility(View.GONE);
            getResources();
            statusText.setTextColor(0xFF000000);

            return;
        }

        // safeName fills two placeholders of the description string.
        descriptionText.setText(getString(R.string.parent_browser_desc,
                safeName, safeName));
        // Below API 23 the links in the description are made clickable here
        if (android.os.Build.VERSION.SDK_INT < 23)
            makeLinksClickable(descriptionText);

        // Parental control alone also counts as protection on, so the list shows even while
        // browsing protection is off.
        if (ProtectionFeature.BROWSING_PROTECTION.isEnabled(getActivity())
                || ProtectionFeature.PARENTAL_CONTROL.isEnabled(getActivity())) {

            statusIcon.setImageResource(R.drawable.toast_info);
            statusText.setText(resources.getString(R.string.safe_browser_on));
            listWrapperLayout.setVisibility(View.VISIBLE);
            refreshBrowserList();
        } else {

            statusIcon
                    .setImageResource(R.drawable.browser_safe_browser_off_toast);
            statusText.setText(resources.getString(R.string.safe_browser_off));
            statusWarning = true;
            listWrapperLayout.setVisibility(View.GONE);
        }

        // Example: on API 23 or later, with parental control off and web links resolving to
        // another app, needsBrowserChoice is true and info is non-null. The settings row then
        // shows that app's label, and statusWarning gives the title the not-OK colour even though
        // it reads as on.
        if (!needsBrowserChoice(getActivity())) {
            browserSection.setVisibility(View.GONE);
        } else {
            browserSection.setVisibility(View.VISIBLE);

            BrowserPackageInfo info = resolveDefaultBrowser(getActivity());
            // With no default set, or only the chooser, the settings row is hidden and the text
            // says none is selected, without raising statusWarning.
            if (info == null) {
                browserSettingsRow.setVisibility(View.GONE);
                browserInfoText.setText(getString(
                        R.string.safe_browser_settings_none_selected,
                        getString(R.string.browser)));
            } else {
                browserSettingsRow.setVisibility(View.VISIBLE);

                browserInfoText
                        .setText(getString(
                                R.string.safe_browser_settings_selected,
                                info.label, getString(R.string.safe_browser_on),
                                getString(R.string.browser)));
                statusWarning = true;
            }
        }

        statusText.setTextColor(getResources().getColor(
                statusWarning ? R.color.featureViewStatusNotOK
                        : R.color.featureViewStatusOK));
    }

    /**
     * Check if the user needs to be asked to choose the default Android browser
     *
     * @return True, if the user needs to choose a browser
     */
    public static boolean needsBrowserChoice(Context context) {
        // Only checked on API 23 and higher
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        // With parental control enabled the result is false whatever the default browser is.
        if (ProtectionFeature.PARENTAL_CONTROL.isEnabled(context))
            return false;

        BrowserPackageInfo info = resolveDefaultBrowser(context);

        // True when no default is resolved or it is anything other than BrowserActivity; a default
        // of the safe browser gives false.
        return (info == null || !BrowserActivity.class.getName().equals(info.packageName));
    }

    /**
     * Asks PackageManager which activity would open a web URL by default; MATCH_DEFAULT_ONLY
     * limits matches to activities in the default category. Returns null when nothing resolves or
     * the answer is the system chooser. Otherwise it returns the activity class name and
     * application label.
     */
    private static SafeBrowserFragment.BrowserPackageInfo resolveDefaultBrowser(
            Context context) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
        PackageManager pm = context.getPackageManager();

        ResolveInfo resolveInfo = pm.resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // The chooser activity means that no default browser is set
        if (resolveInfo != null && !resolveInfo.activityInfo.name.equals(resolverActivityName())) {
            return new BrowserPackageInfo(resolveInfo.activityInfo.name, pm.getApplicationLabel(resolveInfo.activityInfo.applicationInfo));
        } else {
            return null;
        }
    }

    /**
     * Loads the chooser's class by name so it can be compared with resolved activity names. If
     * loading fails, the checked exception is rethrown unchecked and propagates through
     * resolveDefaultBrowser to updateStatus, onClick or needsBrowserChoice.
     */
    private static String resolverActivityName() {
        try {
            return Class.forName("com.android.internal.app.ResolverActivity").getName();
        } catch (ClassNotFoundException e) {
            throw SafeBrowserFragment.<RuntimeException>sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception is thrown unchanged. The
        // RuntimeException return type only lets callers write throw before the call, so the
        // compiler sees that path end.
        throw (T) thrown;
    }
}
