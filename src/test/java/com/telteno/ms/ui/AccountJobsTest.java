package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.android.vending.billing.BillingServiceStandIn;
import com.telteno.ms.R;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.dialogs.ActivateWithCodeDialog;
import com.telteno.ms.ui.dialogs.BaseDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.ActivityHost;
import app.core.PurchaseFragment;
import app.core.SubscriptionManager;
import app.core.UpdateManager;
import standin.UpdateServer;

/** Issue 9, jobs 2 and 3: in-app purchase from the main screen; activation code, refused by the update server (log out: LogOutTest). */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @After
    public void uninstall() {
        new FirstRunTest().uninstall();
    }

    @Test
    public void inAppPurchaseWithTheUnpaidStoreEndsInTheFailureDialog() throws Exception {
        MainActivityTest.returningUser();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), new BillingServiceStandIn());
        MainActivity main = MainActivityTest.open(new Intent().putExtra("intent_show_home", true));
        // As the subscription page does when it opens: the billing fragment is attached.
        main.dispose();
        ShadowLooper.idleMainLooper();
        PurchaseFragment billing = (PurchaseFragment) main.getSupportFragmentManager().findFragmentByTag("PurchaseFragment");
        assertNotNull(billing.verifier.service);

        List<String> started = new ArrayList<>();
        UiHelper.handleAction("IN_APP_PURCHASE", main, main, () -> started.add("started"));
        assertEquals(1, started.size());
        for (int i = 0; i < 100 && billing.state != PurchaseFragment.State.IDLE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The purchase server offers nothing (no address in this build): the store's error dialog.
        assertEquals(108, main.getSupportFragmentManager().findFragmentByTag("iab_dialog_purchase").getArguments().getInt("dialogcode"));
        assertEquals(ServiceState.Trial, SubscriptionManager.getInstance().getServiceState());
    }

    /** A screen that takes dialog results, as the activation screen would. */
    public static class ResultHost extends ActivityHost implements BaseDialog.DialogResultListener {
        final List<Object> results = new ArrayList<>();

        @Override
        public void onDialogResult(String tag, int resultCode, Bundle resultData) {
            results.add(resultCode);
            results.add(resultData.getString("activation_dlg_subs_code"));
        }
    }

    @Test
    public void validActivationCodeIsHandedBackOnSubmitAndRefusedByTheServer() throws Exception {
        ResultHost host = Robolectric.buildActivity(ResultHost.class).setup().get();
        ActivateWithCodeDialog dialog = new ActivateWithCodeDialog();
        dialog.show(host.fragmentController.fragmentHost.fragmentManager, "activate");
        ShadowLooper.idleMainLooper();
        EditText code = dialog.dialog.findViewById(R.id.activation_code);
        code.setText("ABCD-1234");
        // A code of the wrong form cannot be submitted.
        assertTrue(!dialog.dialog.findViewById(R.id.activation_submit_button).isEnabled());
        code.setText("ABCD-1234-WXYZ");
        dialog.dialog.findViewById(R.id.activation_submit_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[" + DialogInterface.BUTTON_POSITIVE + ", ABCD-1234-WXYZ]", host.results.toString());

        // The code goes to the update server as an activation, which the licence server refuses (403).
        List<Integer> answer = new CopyOnWriteArrayList<>();
        try (UpdateServer server = new UpdateServer()) {
            UpdateManager manager = UpdateManager.getInstance();
            manager.attachHandler(new Handler(Looper.getMainLooper(), msg -> answer.add(msg.arg1)));
            manager.handler.sendMessage(manager.handler.obtainMessage(503, 0, 0, host.results.get(1)));
            for (int i = 0; i < 300 && answer.isEmpty(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(server.requests.toString(), server.requests.get(0).contains("CODE=ABCD-1234-WXYZ"));
        }
        assertEquals("[-22]", answer.toString());
        assertEquals(ServiceState.Undefined, SubscriptionManager.getInstance().getServiceState());
    }
}
