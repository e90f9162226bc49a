/*
 * Shows the terms-agreement screen and, once terms are accepted now or earlier, routes the user on
 * and finishes. onCreate either jumps straight to launchNextScreen when acceptance is already
 * stored, or builds the selectable option rows and the accept button. onClick toggles the rows
 * and, on accept, stores consent, version and acceptance in one batch before launching.
 * launchNextScreen may first detour to a permission screen, resumed through onActivityResult and
 * onResume. It defers while the attribution fetcher is active, and onAttribution re-enters it
 * through pendingLaunch. A background task fills eulaVersion, which the tracking events and the
 * stored accepted version read.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.engine.RuntimePermissionCategory;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

import java.util.Arrays;
import java.util.concurrent.Executors;

import app.core.ActivationHelper;
import app.core.AppNotifier;
import app.core.AttributionFetcher;
import app.core.EulaVersionManager;
import app.core.FileStorage;
import app.core.InstallReferrerReader;
import app.core.SubscriptionManager;

/**
 * EULA screen (terms and conditions agreement screen)
 */
public class EulaActivity
        extends TrackableActivity

    // Interface implementations
        implements View.OnClickListener,
                   AttributionFetcher.AttributionListener,
                   UiHelper.ITextViewLinkCallback {

    // Latest EULA version
    private String eulaVersion;

    /**
     * Bundle keys under which onSaveInstanceState stores, and onCreate restores, the selected
     * state of the option rows across activity recreation.
     */
    private final String termsStateKey = "eula_state_terms";
    private final String customTermsStateKey = "eula_state_terms_custom";
    private final String statisticsStateKey = "eula_state_statistics";

    /**
     * Both stay null when onCreate skips the layout because the EULA was already accepted.
     * customTermsLayout also stays null unless the custom-terms row is shown, and the null checks
     * in onSaveInstanceState and updateAcceptButton rely on this.
     */
    private LinearLayout customTermsLayout;
    private LinearLayout statisticsLayout;
    private Button acceptButton;

    private boolean customTermsRequired;

    private AttributionFetcher attributionFetcher;
    /**
     * permissionsHandled becomes true once the permission step is passed, either because nothing
     * is missing or because the permission screen returned RESULT_OK, and launchNextScreen then
     * skips that step. permissionsGranted is set only on the RESULT_OK path.
     */
    private boolean permissionsHandled;
    private boolean permissionsGranted;
    /**
     * Set while the permission screen started by launchNextScreen has not yet returned.
     */
    private boolean permissionsRequestPending;
    /**
     * Set when launchNextScreen is called while attribution is still running. onAttribution clears
     * it and retries the launch with terms set to true.
     */
    private boolean pendingLaunch;

    /* AsyncTask to refresh the latest EULA version. */
    class RefreshLatestEulaVersionTask extends AsyncTask<Object, Object, String> {
        private EulaActivity activity;

        @Override
        protected String doInBackground(Object... params) {
            return EulaVersionManager.getLatestVersion(this.activity);
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the UI thread, so this write cannot race with onClick or
            // onLinkClicked reading the field. activity is the enclosing instance, so the check
            // below reads the value just written.
            activity.eulaVersion = result;

            // Send event for EULA screen visible to user with current version
            if (!TextUtils.isEmpty(eulaVersion)) {
                TrackingHelper.getInstance().onEvent(56, eulaVersion);
            }
        }

        /**
         * Binds the task to the enclosing activity instance so the result lands in that instance.
         */
        private RefreshLatestEulaVersionTask () {
            this.activity = EulaActivity.this;
        }
    }

    //----------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Refresh latest EULA version in the background.
        new RefreshLatestEulaVersionTask().execute(new Void[0]);

        // Created on every start, not only when the screen is shown, because launchNextScreen
        // reads its active flag without a null check.
        attributionFetcher = new AttributionFetcher(this, this);

        ActivationHelper.getInstance();
        customTermsRequired = !"".isEmpty() && !"".isEmpty();

        ApplicationSettings appSettings = ApplicationSettings.getInstance();

        // Check if Initial Eula has been accepted, if so then launch right into
        // application without showing startup EULA page.
        if (appSettings.getBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED)) {

            // false records that terms were not accepted on this visit. No layout is inflated on
            // this path, so every view field stays null.
            launchNextScreen(false);

        } else  {

            setContentView(R.layout.eula_screen);
            UiHelper.lockOrientationForSmallScreen(this);

            findViewById(R.id.eula_button_decline);
            findViewById(R.id.space);
            UiHelper.detectScreenLayout();

            // The header embeds the eula_link_f1 string. This activity is passed as the
            // ITextViewLinkCallback, whose onLinkClicked logs a tracking event and opens the URL.
            TextView eulaHeader = (TextView) findViewById(R.id.eula_header);
            UiHelper.setHtmlTextWithLinks(eulaHeader, getString(R.string.eula_header_text,
                    getString(R.string.eula_link_f1)), this);
            eulaHeader.setMovementMethod(LinkMovementMethod.getInstance());

            String customTerms = "";

            if ((customTerms.length()>0)) {

                boolean hideCustomTerms = false;
                if (!customTermsRequired) {
                    ActivationHelper.getInstance();
                    hideCustomTerms = !"".isEmpty() && !"".isEmpty();
                }

                // Show custom terms acceptance checkbox at startup page
                if (!hideCustomTerms) {

                    customTermsLayout = (LinearLayout) findViewById(R.id.eula_terms_container);
                    customTermsLayout.setOnClickListener(this);
                    customTermsLayout.setVisibility(View.VISIBLE);

                    customTermsLayout.setSelected(appSettings.getBoolean(ApplicationSettings.Key.CUSTOM_TERM_ACCEPTANCE));

                    TextView customTermsText = (TextView) customTermsLayout.findViewById(R.id.accept_text);

                    // Initialize custom EULA text
                    customTermsText.setMovementMethod(LinkMovementMethod.getInstance());
                    String customString = getString(R.string.eula_custom_terms, customTerms);
                    UiHelper.setHtmlTextWithLinks(customTermsText, customString, this);
                }
            }

            // Both the row and its inner text route clicks to onClick, which maps the text view's
            // id back to this container.
            statisticsLayout = (LinearLayout) findViewById(R.id.eula_statistics_container);
            statisticsLayout.setOnClickListener(this);
            TextView statsText = (TextView) statisticsLayout.findViewById(R.id.accept_text);
            statsText.setText(getString(R.string.statistics_participation_text));

            statsText.setOnClickListener(this);

            // On recreation the saved selection is restored. On a first start the row begins
            // unselected, so tracking stays off unless the user opts in. In both cases the row is
            // hidden entirely when no tracking service URL is set.
            if (savedInstanceState != null) {

                if (TrackingHelper.isServiceUrlSet()) {
                    statisticsLayout.setSelected(savedInstanceState.getBoolean(statisticsStateKey));
                } else {
                    statisticsLayout.setVisibility(View.GONE);
                }

                if (customTermsLayout != null) {
                    customTermsLayout.setSelected(savedInstanceState.getBoolean(customTermsStateKey));
                }
            } else {
                if (TrackingHelper.isServiceUrlSet()) {
                    statisticsLayout.setSelected(false);
                } else {
                    statisticsLayout.setVisibility(View.GONE);
                }
            }

            acceptButton = (Button) findViewById(R.id.eula_button_accept);
            acceptButton.setOnClickListener(this);

            // Runs after the rows are set up, so the enabled state reflects any restored
            // custom-terms selection.
            updateAcceptButton();

            // The footer carries the eula_link_statistics link, which onLinkClicked reports with
            // its own event code.
            TextView licenseText = (TextView) findViewById(R.id.eula_footer_text);
            licenseText.setMovementMethod(LinkMovementMethod.getInstance());
            UiHelper.setHtmlTextWithLinks(licenseText, getString(R.string.eula_footer_text,
                getString(R.string.eula_link_statistics)), this);
        }
    }

    //----------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle state) {
        // The null checks cover the case where onCreate skipped the layout because the EULA was
        // already accepted.
        if (customTermsLayout != null) {
            state.putBoolean(customTermsStateKey,
                    customTermsLayout.isSelected());
        }

        if (statisticsLayout != null) {
            state.putBoolean(statisticsStateKey,
                    statisticsLayout.isSelected());
        }

        super.onSaveInstanceState(state);
    }

    //----------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();

        // This is re-checked on every resume. onActivityResult runs before onResume, so after the
        // permission screen returns with permissionsRequestPending cleared, the launch sequence
        // continues here, with terms passed as false.
        if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED)) {
            // EULA already accepted: continue to the next screen.
            launchNextScreen(false);
        } else {
            // Start fetching attribution on safe-login-only builds without a referrer term
            if (Arrays.asList(ActivationHelper.getInstance().resources.getStringArray(2130837504))
                        .contains("ACTIVATION_TYPE_SAFE_LOGIN_ONLY")
                    && !(!TextUtils.isEmpty(((TrackingHelper) TrackingHelper.getInstance()).settings
                        .getString(TrackingHelper.TrackingSettingsKey.REFERRER))
                        && !TextUtils.isEmpty(FileStorage.getReferrerParam("utm_term")))
                    && SubscriptionManager.getInstance().getServiceState() == ServiceState.Undefined
                    && !getIntent().getBooleanExtra("lfh78fb", false)) {
                AttributionFetcher fetcher = attributionFetcher;
                String promoId = FileStorage.getPromoId(this);
                if (TextUtils.isEmpty(promoId)) {
                    promoId = "";
                }
                if (!TextUtils.isEmpty("")
                        && !TextUtils.isEmpty("https://attr.vendor.example/attr/v1/attributes")
                        && !fetcher.active) {
                    fetcher.active = true;
                    fetcher.retriesLeft = 3;
                    fetcher.promotionId = promoId;
                    if (fetcher.executor == null) {
                        fetcher.executor = Executors.newSingleThreadExecutor();
                    }
                    fetcher.executor.submit(fetcher);
                }
            }
        }
    }

    //----------------------------------------------------------------------
    @Override
    public void onDestroy() {
        // Stops the attribution fetcher tied to this activity before teardown.
        if (attributionFetcher != null) {
            attributionFetcher.stop(false);
        }
        super.onDestroy();
    }

    //----------------------------------------------------------------------
    private void updateAcceptButton() {
        // Accept is enabled when there is no custom-terms row, when that row is selected, or when
        // customTermsRequired is set. For example, a shown but unselected row with
        // customTermsRequired false gives a disabled button. It is re-evaluated after each
        // custom-terms toggle.
        acceptButton.setEnabled(customTermsLayout == null
                || customTermsLayout.isSelected()
                || customTermsRequired);
    }

    //----------------------------------------------------------------------
    @Override
    public void onClick(View view) {

        int realId;

        // Both rows contain a view with the same accept_text id, so the parent container decides
        // which row was tapped. Any parent other than the statistics container is treated as the
        // terms row.
        if (view.getId() == R.id.accept_text) {
            realId = ((View) view.getParent()).getId();

            if (realId == R.id.eula_statistics_container) {
                realId = R.id.eula_statistics_container;
            } else {
                realId = R.id.eula_terms_container;
            }
        } else {
            realId = view.getId();
        }

        ApplicationSettings appSettings = ApplicationSettings.getInstance();

        if (realId ==  R.id.eula_terms_container) {
            // The toggle is persisted right away, as JSON through the settings serializer, so
            // launchNextScreen can read CUSTOM_TERM_ACCEPTANCE later.
            customTermsLayout.setSelected(!customTermsLayout.isSelected());

            appSettings.putValue(ApplicationSettings.Key.CUSTOM_TERM_ACCEPTANCE,
                    appSettings.serializer.toJson(Boolean.valueOf(customTermsLayout.isSelected()), boolean.class));

            updateAcceptButton();

        } else if (realId == R.id.eula_statistics_container) {
            // The statistics choice lives only in the view state until accept is pressed.
            statisticsLayout.setSelected(!statisticsLayout.isSelected());

        } else if (realId == R.id.eula_button_accept) {

            // The tracking consent, the acceptance flag and, once loaded, the EULA version are
            // written between beginBatchEdit and commit, so they are saved as one edit.
            boolean trackingAllowed = statisticsLayout.isSelected();
            appSettings.beginBatchEdit();
            appSettings.putValue(ApplicationSettings.Key.TRACKING_ALLOWED,
                    appSettings.serializer.toJson(Boolean.valueOf(trackingAllowed), boolean.class));
            appSettings.setInitialEulaAccepted();

            if (!TextUtils.isEmpty(eulaVersion)) {
                ApplicationSettings.getInstance().putValue(
                        ApplicationSettings.Key.ACCEPTED_EULA_VERSION, eulaVersion);
            }

            appSettings.commit();

            // Initial EULA accepted -
            // remove EULA changed notification
            new AppNotifier(this).notificationManager.cancel(-51);

            // true records that terms were accepted on this visit, which feeds the skip-waiting
            // extra in launchNextScreen. The tracking event below still fires after this returns,
            // even when finish() has been called.
            launchNextScreen(true);

            // Send tracking event indicating user has agreed to the proposed EULA version
            TrackingHelper.getInstance().onEvent(57, eulaVersion);
        }
    }

    //----------------------------------------------------------------------
    @Override
    public final void onAttribution(String reference) {

        // A null reference is not reported. A non-null one becomes a referrer query string whose
        // utm_source depends on whether a promo id is stored. For example, reference abc with a
        // promo id gives utm_source=launcher_generated&utm_term=abc.
        if (reference != null) {

            String referrer = String.format("utm_source=%1s&utm_term=%2s",
                    (!TextUtils.isEmpty(FileStorage.getPromoId(EulaActivity.this)) ? "launcher_generated" : "client_generated"),
                    reference);

            // The referrer is wrapped in an intent carrying the install-referrer action and a
            // referrer extra, and passed to the tracking helper as event 26.
            Intent bogusIntent = new Intent();
            bogusIntent.setAction("com.android.vending.INSTALL_REFERRER");
            bogusIntent.putExtra("referrer", referrer);
            TrackingHelper.getInstance().onEvent(26, bogusIntent);
        }

        // Resumes a launch that launchNextScreen deferred while attribution was active. The flag
        // is cleared first, so a second callback does not launch twice.
        if (pendingLaunch) {
            pendingLaunch = false;
            launchNextScreen(true);
        }
    }

    //----------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 48711 matches the request code used in launchNextScreen. The pending flag is cleared for
        // any result so the next call can re-check. Only RESULT_OK skips the permission check
        // afterwards; otherwise the missing permissions are requested again.
        if (requestCode == 48711) {
            permissionsRequestPending = false;
            if (resultCode == RESULT_OK) {
                permissionsHandled = true;
                permissionsGranted = true;
            }
        }
    }

    //----------------------------------------------------------------------
    private void launchNextScreen(boolean terms) {
        // When the lfh78fb extra is set, every other step is skipped. The main activity is brought
        // forward by clearing the activities above it.
        if (getIntent().getBooleanExtra("lfh78fb", false)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        // While a permission request is outstanding, repeat calls, such as one from onResume,
        // return without doing anything.
        if (!permissionsHandled) {
            if (permissionsRequestPending) {
                return;
            }

            RuntimePermissionCategory category = RuntimePermissionCategory.STARTUP;

            if (customTermsRequired
                    && ApplicationSettings.getInstance().getBoolean(
                            ApplicationSettings.Key.CUSTOM_TERM_ACCEPTANCE)) {
                category = RuntimePermissionCategory.STARTUP;
            }

            // When the STARTUP category reports missing permissions, the permission screen is
            // started and this method returns without finishing. It is re-entered from onResume
            // once the result arrives.
            if (category.hasMissingPermissions(this)) {
                Intent intent = new Intent(this, RuntimePermissionsActivity.class);
                intent.putExtra("permission_query_category", category.ordinal());
                permissionsRequestPending = true;
                startActivityForResult(intent, 48711);
                return;
            } else {
                permissionsHandled = true;
            }
        }

        // This deferral relies on onAttribution clearing pendingLaunch and calling back in.
        if (attributionFetcher.active) {
            // Attribution still running: launch the next screen once it finishes.
            pendingLaunch = true;

            return;
        }

        ActivationHelper activationHelper = ActivationHelper.getInstance();

        // A stored install referrer exempts the user from the login requirement computed below.
        boolean hasReferrer = InstallReferrerReader.getReferrer(this) != null;

        boolean requiresLogin = false;

        // Login is required only when there is no install referrer, the activation types include
        // ACTIVATION_TYPE_SAFE_LOGIN_ONLY, the app is not loginless, and no safe activation code
        // is stored.
        if (!hasReferrer && Arrays.asList(activationHelper.resources.getStringArray(2130837504))
                .contains("ACTIVATION_TYPE_SAFE_LOGIN_ONLY")) {
            requiresLogin = !(ActivationHelper.isLoginless())
                    && TextUtils.isEmpty(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE));
        }

        boolean requiresSafeActivation = false;

        Intent intent = new Intent();

        // Pass attribution data on when a one-step activation URL is configured.
        if (!"https://activation.vendor.example/activate/v2/".isEmpty()) {

            // A stored referrer is forwarded as safe.referrer. A non-empty utm_term is forwarded
            // as safe.attribution.id and requires safe activation unless FileStorage reports the
            // referrer as generated.
            if (!TextUtils.isEmpty(((TrackingHelper) TrackingHelper.getInstance()).settings
                    .getString(TrackingHelper.TrackingSettingsKey.REFERRER))) {
                String utmTerm = FileStorage.getReferrerParam("utm_term");

                if (!TextUtils.isEmpty(utmTerm)) {
                    requiresSafeActivation = !FileStorage.isGeneratedReferrer();
                    intent.putExtra("safe.attribution.id", utmTerm);
                }

                intent.putExtra("safe.referrer", ((TrackingHelper) TrackingHelper.getInstance()).settings
                        .getString(TrackingHelper.TrackingSettingsKey.REFERRER));
            }
        }

        // Neither login nor safe activation needed: show the welcome screen.
        if (!requiresLogin && !requiresSafeActivation) {
            // NEW_TASK combined with CLEAR_TASK starts the welcome screen as the root of a fresh
            // task, removing every activity already in it.
            intent.setClass(getApplicationContext(), WelcomeScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            if (!requiresSafeActivation && customTermsRequired && ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.CUSTOM_TERM_ACCEPTANCE)) {
                intent.setClass(getApplicationContext(), LoginlessSmsWaitingActivity.class);
                intent.putExtra("extra_loginless_sms_skip_waiting", !terms && !permissionsGranted);
            } else {
                // Safe login opens without account creation and without starting the main screen
                // on back.
                intent.setClass(getApplicationContext(), SafeLoginActivity.class);
                intent.putExtra("safe.create.account", false);
                intent.putExtra("safe.start.main.on.back", false);
            }

            startActivity(intent);
        }
        // Reached on both branches, so this activity finishes whenever it starts a next screen
        // here. Only the early returns above keep it alive while it waits.
        finish();
    }

    //----------------------------------------------------------------------
    // Link click handler from UiHelper.ITextViewLinkCallback interface
    @Override
    public final void onLinkClicked(View view, URLSpan urlSpan) {
        // Send event based on which link was clicked
        if (!TextUtils.isEmpty(eulaVersion) && urlSpan != null && !TextUtils.isEmpty(urlSpan.getURL())) {
            // The statistics link is told apart from every other link by comparing against the
            // eula_link_statistics string. No event is sent until eulaVersion has loaded, but the
            // link still opens.
            if (urlSpan.getURL().equals(this.getString(R.string.eula_link_statistics))) {
                TrackingHelper.getInstance().onEvent(60, eulaVersion);
            } else {
                TrackingHelper.getInstance().onEvent(59, eulaVersion);
            }
        }

        UiHelper.openUrl(this, urlSpan.getURL());
    }
}
