/*
 * Covers the subscribe page reached by the pagetype:4 link: its buttons, the extras and
 * expired-status card that lead back to it, an in-app purchase through a bound billing service,
 * and an activation code sent to a local UpdateServer. subscribePage opens the page through
 * LauncherActivity. labels reads the text of every button in the current fragment's view, and tap
 * clicks whichever button matches a string resource and then idles. Both the purchase test and the
 * code test end by asserting the service state is still Trial.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.vending.billing.BillingServiceStandIn;
import com.telteno.ms.R;
import com.telteno.ms.settings.ServiceState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.core.BaseDialogFragment;
import app.core.BaseFragment;
import app.core.PurchaseFragment;
import app.core.SubscriptionManager;
import standin.UpdateServer;

/** The subscribe page, its in-app purchase and activation code. */
@RunWith(RobolectricTestRunner.class)
public class SubscribePageTest {

    @Before
    public void setUp() {
        MainActivityTest.returningUser();
    }

    @After
    public void uninstall() {
        new FirstRunTest().uninstall();
    }

    private static MainActivity subscribePage() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.telteno.ms://pagetype:4"))).setup().get();
        MainActivity main = MainActivityTest.open(shadowOf(launcher).getNextStartedActivity());
        // The link must land on a SubscribeFragment, not merely on MainActivity.
        assertTrue(main.pageNavigator.currentFragment instanceof SubscribeFragment);
        return main;
    }

    private static List<String> labels(MainActivity main) {
        ViewGroup page = (ViewGroup) main.pageNavigator.currentFragment.getView();
        List<String> labels = new ArrayList<>();
        // Every child of the page view is cast to Button, so the page must contain buttons only.
        for (int i = 0; i < page.getChildCount(); i++) {
            labels.add(((Button) page.getChildAt(i)).getText().toString());
        }
        return labels;
    }

    private static void tap(MainActivity main, int label) {
        ViewGroup page = (ViewGroup) main.pageNavigator.currentFragment.getView();
        for (int i = 0; i < page.getChildCount(); i++) {
            // Matches on the resolved resource text, so every child showing that text is clicked.
            if (((Button) page.getChildAt(i)).getText().toString().equals(main.getString(label))) {
                page.getChildAt(i).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void linkExtrasAndTheExpiredCardOpenTheSubscribePage() {
        MainActivity main = subscribePage();
        assertEquals("[Buy now, Buy from the web store, Enter your subscription code]", labels(main).toString());
        for (String extra : new String[] {"intent_show_upgrade_view", "intent_purchase_error", "intent_purchase_success"}) {
            // Back is pressed before each new intent so the check cannot pass just because the
            // subscribe page was already showing.
            main.onBackPressed();
            main.onNewIntent(new Intent().putExtra(extra, true));
            assertTrue(extra, main.pageNavigator.currentFragment instanceof SubscribeFragment);
        }

        // Sets the service state through FirstRunTest to "Expired" with -3; on the home page that
        // follows, the status card must lead to the subscribe page.
        FirstRunTest.setServiceState("Expired", -3);
        main = MainActivityTest.open(new Intent().putExtra("intent_show_home", true));
        main.findViewById(R.id.statusLayout).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.pageNavigator.currentFragment instanceof SubscribeFragment);
    }

    @Test
    public void inAppPurchaseWithTheUnpaidStoreEndsInTheFailureDialog() throws Exception {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Maps the billing bind intent and its package to a BillingServiceStandIn, so the purchase
        // fragment's bind succeeds inside the test.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), new BillingServiceStandIn());
        MainActivity main = subscribePage();
        PurchaseFragment billing = (PurchaseFragment) main.getSupportFragmentManager().findFragmentByTag("PurchaseFragment");
        // A non-null service shows the bind has already completed when the page opens.
        assertNotNull(billing.verifier.service);

        tap(main, R.string.promo_purchase_label);
        // Polls up to 100 times at 20 ms (2 seconds), idling each time, until the purchase
        // fragment returns to IDLE.
        for (int i = 0; i < 100 && billing.state != PurchaseFragment.State.IDLE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The purchase server offers nothing (no address in this build): the store's error dialog.
        assertEquals(108, main.getSupportFragmentManager().findFragmentByTag("iab_dialog_purchase").getArguments().getInt("dialogcode"));
        // The failed purchase leaves the service state at Trial.
        assertEquals(ServiceState.Trial, SubscriptionManager.getInstance().getServiceState());
    }

    @Test
    public void enteredCodeGoesToTheUpdateServerWhoseRefusalIsShown() throws Exception {
        MainActivity main = subscribePage();
        tap(main, R.string.dlg_input_title);
        BaseFragment page = main.pageNavigator.currentFragment;
        // Finds the activation dialog by tag on the page's fragment manager and takes its root
        // view, so the code field and the submit button are both looked up in that one window.
        View dialog = ((BaseDialogFragment) page.getFragmentManager().findFragmentByTag("subscribe_activate_with_code")).dialog
                .findViewById(R.id.activation_code).getRootView();
        ((EditText) dialog.findViewById(R.id.activation_code)).setText("ABCD-1234");
        // A code of the wrong form cannot be submitted.
        assertFalse(dialog.findViewById(R.id.activation_submit_button).isEnabled());
        ((EditText) dialog.findViewById(R.id.activation_code)).setText("ABCD-1234-WXYZ");

        // The server runs only around the submit and is closed by try-with-resources; its requests
        // are read before it closes.
        try (UpdateServer server = new UpdateServer()) {
            dialog.findViewById(R.id.activation_submit_button).performClick();
            BaseFragment error = null;
            // Waits up to 300 rounds of 50 ms (15 seconds) for the error dialog; if it never
            // appears, error stays null and the dialogcode check throws NullPointerException
            // instead of failing an assertion.
            for (int i = 0; i < 300 && error == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                error = main.getSupportFragmentManager().findFragmentByTag("subscribe_activation_error");
            }
            // The first request must carry the entered code as CODE=ABCD-1234-WXYZ; the full
            // request list serves as the failure message.
            assertTrue(server.requests.toString(), server.requests.get(0).contains("CODE=ABCD-1234-WXYZ"));
            assertEquals(106, error.getArguments().getInt("dialogcode"));
        }
        // After the refusal the service state is still Trial.
        assertEquals(ServiceState.Trial, SubscriptionManager.getInstance().getServiceState());
    }
}
