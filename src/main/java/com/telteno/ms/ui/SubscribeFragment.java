/*
 * Builds its button column in code, tagging each button with its option string so that one click
 * handler can route on the tag. The code path shares the UpdaterManagerClient singleton: the
 * fragment acquires it and registers activationListener, and stopActivation undoes both on the
 * listener's result and again in onDestroy. Creating the fragment calls MainActivity.dispose and
 * destroying it calls launchPurchase, so the host must be a MainActivity.
 */
package com.telteno.ms.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telteno.ms.R;
import com.telteno.ms.ui.dialogs.ActivateWithCodeDialog;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.updater.UpdaterManagerClient;

import app.core.BaseFragment;
import app.core.ResultListener;
import app.core.TaskExecutors;
import app.core.UpdateInfo;

/**
 * The subscribe page: a button per subscription option of UiHelper.getAvailableOptions. Billing is
 * set up while the page is shown; a tap hands the option to UiHelper.handleAction, except the
 * enter-new-code option, whose code from ActivateWithCodeDialog goes to the update server; a
 * refused code shows UiHelper's error dialog.
 */
public class SubscribeFragment extends BaseFragment implements View.OnClickListener, BaseDialog.DialogResultListener {

    /**
     * Only onResult acts: it detaches from the client first, then passes the result id to
     * UiHelper's error dialog. The other callbacks do nothing.
     */
    private final ResultListener activationListener = new ResultListener() {
        @Override
        public void onResult(int id, UpdateInfo info) {
            stopActivation();
            UiHelper.createErrorDialog(id, null, getActivity(), "subscribe_activation_error");
        }

        @Override
        public void onStart(int id) {
        }

        @Override
        public void onProgress(int id) {
        }

        @Override
        public void onFinish(int id) {
        }

        @Override
        public void onError(TaskExecutors progress) {
        }
    };

    /**
     * Maps an option string to its button label; any option not named here gets the e-store label.
     */
    private static int labelOf(String option) {
        switch (option) {
            case "IN_APP_PURCHASE":
                return R.string.promo_purchase_label;
            case "IS_SUBSCRIPTION_ENTER_NEW_CODE":
                return R.string.dlg_input_title;
            case "IS_SUBSCRIPTION_UPSELL":
                return R.string.settings_locked_sign_in;
            case "IS_SUBSCRIPTION_SMS_CONFIRMED":
                return R.string.fSms_subscription_learn_more;
            default:
                return R.string.fSms_subscription_estore;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).dispose();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(getActivity());
        view.setOrientation(LinearLayout.VERTICAL);
        for (String option : UiHelper.getAvailableOptions(getResources(), UiHelper.hasEnterNewCodeOption(getResources()))) {
            Button button = new Button(getActivity());
            button.setText(labelOf(option));
            // The tag carries the option string back to onClick, which casts it and routes on it.
            button.setTag(option);
            button.setOnClickListener(this);
            view.addView(button);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        String option = (String) view.getTag();
        // The code option opens a dialog whose answer arrives later in onDialogResult; every other
        // option is handled at once by UiHelper.
        if (option.equals("IS_SUBSCRIPTION_ENTER_NEW_CODE")) {
            new ActivateWithCodeDialog().show(getFragmentManager(), "subscribe_activate_with_code");
        } else {
            UiHelper.handleAction(option, getActivity(), getActivity(), null);
        }
    }

    @Override
    public void onDialogResult(String tag, int resultCode, Bundle resultData) {
        UpdaterManagerClient client = UpdaterManagerClient.getInstance();
        // Acquire comes before addListener. A false acquire or any button other than OK starts
        // nothing and registers nothing.
        if (resultCode == DialogInterface.BUTTON_POSITIVE && client.acquire(this)) {
            client.addListener(activationListener);
            // The code typed in ActivateWithCodeDialog arrives under activation_dlg_subs_code, and
            // the check's outcome reaches activationListener.onResult.
            client.startApplicationCheck(resultData.getString("activation_dlg_subs_code"), false);
        }
    }

    /**
     * Removes the listener before releasing the client, mirroring the order of setup in
     * onDialogResult.
     */
    private void stopActivation() {
        UpdaterManagerClient.getInstance().removeListener(activationListener);
        UpdaterManagerClient.getInstance().release(this);
    }

    @Override
    public void onDestroy() {
        // Detaches from the client even if an activation is still running, then asks the host to
        // launch the purchase.
        stopActivation();
        ((MainActivity) getActivity()).launchPurchase();
        super.onDestroy();
    }
}
