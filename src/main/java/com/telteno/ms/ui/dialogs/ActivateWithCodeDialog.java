/*
 * Collects an activation code and hands it to the listener BaseDialog finds, as a Bundle entry
 * under "activation_dlg_subs_code" with BUTTON_POSITIVE. The submit button stays disabled until
 * the typed text matches UiHelper.activationCodePattern, and a TextWatcher re-checks this on every
 * edit. The instance is retained across recreation and marked non-cancelable. Tapping the optional
 * trial link opens a web page through the host activity and leaves the dialog open.
 */
package com.telteno.ms.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.ui.UiHelper;

import app.core.ActivationHelper;
import app.core.ActivityHost;

/**
 * Implements dialog flow of activation.
 */
public class ActivateWithCodeDialog extends BaseDialog implements
        View.OnClickListener
{
    private EditText codeInput;
    private Button submitButton;

    public ActivateWithCodeDialog()
    {
        // Retaining the instance keeps this fragment object and its result fields across activity
        // recreation instead of building a new one.
        setRetainInstance(true);
        cancelable = false;
        if (dialog != null)
        {
            dialog.setCancelable(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Dialog_NonModal);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with no parent view, which is why the InflateParams lint warning is suppressed
        // above.
        View activateView = inflater.inflate(R.layout.activate_with_code, null);

        ActivationHelper.getInstance();

        // The value checked here is empty in this build, so the button is hidden
        if (!"".isEmpty()) activateView.findViewById(R.id.activation_cancel_button).setOnClickListener(this);
        else activateView.findViewById(R.id.activation_cancel_button).setVisibility(View.GONE);


        submitButton = (Button)activateView.findViewById(R.id.activation_submit_button);

        submitButton.setOnClickListener(this);
        // Starts disabled because the field starts empty; the watcher below enables it only on a
        // full match.
        submitButton.setEnabled(false);

        codeInput = (EditText)activateView.findViewById(R.id.activation_code);
        // Input filters from UiHelper limit what can be typed, and the pattern check below decides
        // whether the text is complete.
        codeInput.setFilters(UiHelper.activationCodeFilters);

        final ActivateWithCodeDialog dialogRef = this;
        codeInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Reads the field rather than s; both hold the same new text here. matches()
                // requires the whole text to fit the pattern, so a valid prefix keeps the button
                // disabled.
                String text = dialogRef.codeInput.getText().toString();
                dialogRef.submitButton.setEnabled(UiHelper.activationCodePattern.matcher(text).matches());
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
        });

        TextView trialView = (TextView)activateView.findViewById(R.id.trial_text);


        ActivationHelper.getInstance();
        // The trial link shows only when activation is enabled and the link text resource is
        // non-empty; otherwise GONE removes it from the layout.
        if (!ActivationHelper.isEnabled() || getString(R.string.trial_link_text).isEmpty()) trialView.setVisibility(View.GONE);
        else
        {
            SpannableString spanString = new SpannableString(getText(R.string.trial_link_text));
            // The underline runs from index 0 to the full length, so the whole text looks like a
            // link.
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            trialView.setText(spanString);
            trialView.setOnClickListener(this);
        }

        return activateView;
    }

    @Override
    public void onClick(View v)
    {
        // This branch sets BUTTON_NEUTRAL but returns before dismissDialog, so the dialog stays
        // open; a later submit or cancel overwrites the code.
        if (v.getId() == R.id.trial_text)
        {
            resultCode = DialogInterface.BUTTON_NEUTRAL;
            resultData = null;

            ActivityHost activityHost = getHostActivity();
            // Nothing opens when the fragment has no host activity; otherwise language parameters
            // are appended to the address before it is opened.
            if (activityHost != null)
            {
                String url = UiHelper.appendLanguageParams("https://portal.example/iframe/-sso/guardly/");
                UiHelper.openUrl(activityHost, url);
            }
            return;
        }
        else if (v.getId() == R.id.activation_submit_button)
        {
            Bundle data = new Bundle();
            // The code is read again at click time; the button can only be enabled while the text
            // matched the pattern.
            data.putString("activation_dlg_subs_code", codeInput.getText().toString());
            resultCode = DialogInterface.BUTTON_POSITIVE;
            resultData = data;
        }
        else if (v.getId() == R.id.activation_cancel_button)
        {
            resultCode = DialogInterface.BUTTON_NEGATIVE;
            resultData = null;
        }

        // Reached after submit or cancel with the result already stored, so BaseDialog.onDismiss
        // can deliver it.
        dismissDialog(true);
    }
}
