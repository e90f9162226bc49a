/*
 * Base fragment that makes setting changes wait behind a check when parental control is enabled.
 * For a signed-in child profile the check is a locked-settings notice; otherwise it is a security
 * code prompt. checkAndSend decides which, keeps the pending outcome in securityCodeData and posts
 * to a Handler built in onViewCreated. handleMessage shows the dialogs, and onDialogResult posts
 * the stored outcome back through the same Handler. The tracked dialog tag, the pending data and
 * the dialog's typed input are saved under getKeyPrefix() keys, and onResume shows the tracked
 * dialog again.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.EnterSecurityCodeDialog;
import com.telteno.ms.ui.dialogs.SettingsLockedDialog;

import app.core.BaseFragment;
import app.core.ProtectionFeature;
import app.core.SafeLauncher;

public abstract class BaseFeatureView extends BaseFragment implements AppDialog.IDialogListener, Handler.Callback, TrackingHelper.ITrackableView, BaseDialog.DialogResultListener {
    /**
     * Message ids for the shared Handler; an id passed to checkAndSend that equals one of these
     * would be treated as that dialog request by handleMessage here.
     */
    private final int secCodeMessage = 1;
    private final int forgotCodeMessage = 3;
    /**
     * Posted after a dialog closes without a pass or fail outcome; handleMessage here does not
     * consume it.
     */
    private int dismissMessage = 4;
    private final int settingsLockedMessage = 5;
    /**
     * Appended to getKeyPrefix() to build the saved-state keys read back in onViewCreated.
     */
    private String secCodeDataKeySuffix = ".sec_code_data";
    private String editorContentKeySuffix = ".editor_content";
    /**
     * Fragment tags for the two dialogs; checkAndSend also compares currentDialog against them to
     * avoid stacking a second prompt.
     */
    private String secCodeDialogTag = "base_feature_view.sec_code_dialog";
    private String settingsLockedDialogTag = "base_feature_view.settings_locked_dialog";
    protected Handler handler;
    /**
     * Pending outcome of an open security code prompt: created in checkAndSend, read and cleared
     * in onDialogResult, and carried across recreation through the saved state.
     */
    private SecurityCodeBehaviorData securityCodeData;
    private String editorContent;
    /**
     * Set once hideCurrentDialog has closed the tracked dialog, so a second call does nothing;
     * onResume resets it.
     */
    private boolean dialogDismissed;
    protected String currentDialog = null;

    /**
     * Closes the tracked dialog but, unlike dismissDialog, leaves its tag in currentDialog so
     * onResume can show it again; the listener is detached before the dismissal.
     */
    protected final void hideCurrentDialog() {
        if (currentDialog != null) {
            if (!dialogDismissed) {
                AppDialog.clearListener(currentDialog, getActivity());
                AppDialog.dismissDialog(currentDialog, getActivity());
                dialogDismissed = true;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fresh start leaves all three fields at their initial null values; only recreation
        // restores them.
        if (savedInstanceState != null) {
            currentDialog = savedInstanceState.getString(getKeyPrefix() + ".current_dialog");
            securityCodeData = savedInstanceState.getParcelable(getKeyPrefix() + secCodeDataKeySuffix);
            editorContent = savedInstanceState.getString(getKeyPrefix() + editorContentKeySuffix);
        }
        // Every posted message reaches handleMessage on this thread's looper; checkAndSend and
        // onDialogResult use this Handler, so they depend on onViewCreated having run.
        handler = new Handler(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(getKeyPrefix() + ".current_dialog", currentDialog);
        // While a dialog is open its current input is read from AppDialog so it is saved with the
        // tag; otherwise the last kept value is saved, which onResult sets to null.
        if (currentDialog != null) {
            editorContent = AppDialog.getInputText();
        }
        outState.putString(getKeyPrefix() + editorContentKeySuffix, editorContent);
        outState.putParcelable(getKeyPrefix() + secCodeDataKeySuffix, securityCodeData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        dialogDismissed = false;
        if (currentDialog != null) {
            // forceSwitch makes switchDialog rebuild the dialog even though currentDialog already
            // holds this tag, which is the state after a restore or after hideCurrentDialog.
            switchDialog(currentDialog, true);
        }
        TrackingHelper.getInstance().onEvent(5, this);
    }

    protected final void onSettingChange(int action) {
        // The change counts as restricted exactly when parental control is enabled for the app
        // context.
        checkAndSend(action, ProtectionFeature.PARENTAL_CONTROL.isEnabled(MobileSecurityApplication.getAppContext()), "settings change");
    }

    /**
     * Example: checkAndSend(7, true, null) on a non-child profile records 7 with the reason
     * "settings change" and posts secCodeMessage, while checkAndSend(7, false, null) posts 7 at
     * once.
     */
    protected final void checkAndSend(int msgId, boolean restricted, String reason) {
        if (restricted) {
            // Child profiles get the locked notice instead of the security code prompt
            if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)
                    && ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
                // An already tracked locked notice means this request is dropped rather than shown
                // twice.
                if (settingsLockedDialogTag.equals(currentDialog)) {
                    return;
                }
                handler.sendEmptyMessage(settingsLockedMessage);
            } else if (secCodeDialogTag.equals(currentDialog)) {
                return;
            } else {
                securityCodeData = new SecurityCodeBehaviorData(msgId, reason == null ? "settings change" : reason);
                handler.sendEmptyMessage(secCodeMessage);
            }
            // On the restricted path msgId is never posted here; any result for it is posted later
            // by onDialogResult.
            return;
        }
        handler.sendEmptyMessage(msgId);
    }

    protected final void showDialog(String dialogTag) {
        switchDialog(dialogTag, false);
    }

    /**
     * The same tag without force is a no-op. Otherwise the open dialog is dismissed and forgotten
     * first, and createDialog's return value becomes the tracked tag, which is null when nothing
     * was shown.
     */
    private void switchDialog(String dialogTag, boolean forceSwitch) {
        if (dialogTag != null && dialogTag.equals(currentDialog) && !forceSwitch) {
            return;
        }
        dismissDialog();
        currentDialog = createDialog(dialogTag);
    }

    /**
     * This class handles only the unsubscribe confirmation tag and returns the tag UiHelper
     * reports; any other tag yields null.
     */
    protected String createDialog(String dialogTag) {
        String activeDialog = null;
        if (dialogTag.equals("dialog_confirmation_unsubscribe_before_safe_login")) {
            activeDialog = UiHelper.showDialog("dialog_confirmation_unsubscribe_before_safe_login", getActivity(), this);
        }
        return activeDialog;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == forgotCodeMessage) {
            startActivity(new Intent(getActivity(), ForgotSecurityCodeActivity.class));
            return true;
        } else if (msg.what == secCodeMessage) {
            // The lookup by tag keeps a prompt that the fragment manager already restored from
            // being shown a second time.
            if (getFragmentManager().findFragmentByTag(secCodeDialogTag) == null) {
                EnterSecurityCodeDialog dialog = new EnterSecurityCodeDialog();
                dialog.shown = true;
                dialog.show(getFragmentManager(), secCodeDialogTag);
            }
            return true;
        } else if (msg.what == settingsLockedMessage && getFragmentManager().findFragmentByTag(settingsLockedDialogTag) == null) {
            SettingsLockedDialog dialog = new SettingsLockedDialog();
            dialog.shown = true;
            dialog.show(getFragmentManager(), settingsLockedDialogTag);
        }
        // Returns false for every other id, including dismissMessage and the ids passed to
        // checkAndSend.
        return false;
    }

    @Override
    public void onResult(int result, String dialogTag) {
        // The tracked dialog has ended, so both the tag and its saved input are dropped.
        currentDialog = null;
        editorContent = null;
        if ("dialog_confirmation_unsubscribe_before_safe_login".equals(dialogTag)) {
            UiHelper.handleActivationResult(getActivity(), result);
        }
    }

    @Override
    public void onDialogResult(String dialogTag, int resultCode, Bundle args) {
        // Prompt results count only while securityCodeData is pending. For the locked notice,
        // result -3 first calls reloginSafe, then dismissMessage is posted; any other tag is
        // ignored.
        if (securityCodeData == null || !secCodeDialogTag.equals(dialogTag)) {
            if (settingsLockedDialogTag.equals(dialogTag)) {
                if (resultCode == -3) {
                    SafeLauncher.reloginSafe(MobileSecurityApplication.getAppContext());
                }
                handler.sendEmptyMessage(dismissMessage);
            }
            return;
        } else if (resultCode == -3) {
            handler.sendEmptyMessage(forgotCodeMessage);
        } else if (resultCode == -1) {
            // A -1 result without args returns before the clear below, so securityCodeData stays
            // pending.
            if (args == null) {
                getKeyPrefix();
                return;
            } else if (args.getBoolean("enter_security_code_dlg_is_code_correct")) {
                handler.sendEmptyMessage(securityCodeData.successMessage);
            } else {
                handler.sendEmptyMessage(securityCodeData.failureMessage);
            }
        } else {
            handler.sendEmptyMessage(dismissMessage);
        }
        // Cleared so that a later result for the prompt tag is dropped by the first check.
        securityCodeData = null;
    }

    @Override
    public void onItemSelected(int listResourceId, String dialogTag) {
    }

    /**
     * Prefix for every saved-state key here; restore reads the same keys, so it must return the
     * same value after recreation.
     */
    protected abstract String getKeyPrefix();

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Drops queued messages so none reach handleMessage after destruction.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Text that already has ClickableSpans gets LinkMovementMethod so taps reach them; otherwise
     * the span from createDefaultSpan, if any, is applied through TextViewUtilities.
     */
    protected final void makeLinksClickable(TextView view) {
        ClickableSpan[] spans = SpannableString.valueOf(view.getText()).getSpans(0, SpannableString.valueOf(view.getText()).length(), ClickableSpan.class);
        getKeyPrefix();
        view.getMovementMethod();
        if (spans.length > 0) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
            return;
        }
        ClickableSpan defaultSpan = createDefaultSpan();
        if (defaultSpan != null) {
            TextViewUtilities.setClickableSpan(getActivity(), view, defaultSpan);
        }
    }

    protected ClickableSpan createDefaultSpan() {
        // Null means text without links stays unchanged in makeLinksClickable.
        return null;
    }

    /**
     * Unlike hideCurrentDialog, this forgets the tag, so onResume will not show the dialog again.
     */
    protected void dismissDialog() {
        if (currentDialog != null) {
            AppDialog.clearListener(currentDialog, getActivity());
            AppDialog.dismissDialog(currentDialog, getActivity());
            currentDialog = null;
        }
    }

    /**
     * Only when SafeLauncher.openSafeApp returns false is the unsubscribe confirmation shown; its
     * answer reaches onResult, which passes it to UiHelper.handleActivationResult.
     */
    public final void checkUnsubscribePrompt() {
        if (!SafeLauncher.openSafeApp(getActivity())) {
            switchDialog("dialog_confirmation_unsubscribe_before_safe_login", false);
        }
    }
}
