/*
 * Ties a Dialog's life to the fragment's. performCreateView builds the dialog before the view.
 * onActivityCreated puts the view into the dialog and registers this fragment as its cancel and
 * dismiss listener. onStart shows the dialog, onStop hides it, and onDestroyView dismisses it and
 * drops it. The dismissed and viewDestroyed flags stop dismissDialog from running twice, and stop
 * a dismiss that the fragment's own teardown causes from removing the fragment again.
 */
package app.core;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A fragment that shows a Dialog while started; the dialog's cancel and dismiss come back here.
 */
public class BaseDialogFragment extends BaseFragment
        implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    public Dialog dialog;
    public boolean cancelable = true;
    boolean showsDialog = true;
    /**
     * Set by dismissDialog and cleared by show; while it is true, dismissDialog and showDetails do
     * nothing.
     */
    public boolean dismissed;
    public boolean shownByMe;
    /**
     * True while the fragment itself is dismissing the dialog, so onDismiss does not remove the
     * fragment a second time; onStart clears it when it shows the dialog.
     */
    public boolean viewDestroyed;
    public int backStackId = -1;
    int style;
    int theme;

    public void setStyle(int style, int theme) {
        this.style = style;
        this.theme = theme;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        // Before the dialog exists the flag is only stored; onActivityCreated applies it to the
        // dialog later.
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
    }

    public boolean getShowsDialog() {
        return showsDialog;
    }

    /** Sets whether the fragment shows its content in a dialog. */
    public void updateState(boolean showsDialog) {
        this.showsDialog = showsDialog;
    }

    public final ActivityHost getHostActivity() {
        return getActivity();
    }

    public final Product getHostFragmentManager() {
        return getProduct();
    }

    public void show(Product manager, String tag) {
        dismissed = false;
        shownByMe = true;
        // This only adds the fragment; the dialog itself appears when onStart runs.
        manager.beginTransaction().add(this, tag).commit();
    }

    /** Shows the dialog again if it was hidden while the fragment is resumed; it stays open. */
    public void showDetails() {
        if (dialog != null && !dismissed && isResumed() && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /** Dismisses the dialog and removes this fragment. */
    public void dismissDialog(boolean allowStateLoss) {
        if (dismissed) {
            return;
        }
        dismissed = true;
        shownByMe = false;
        if (dialog != null) {
            dialog.dismiss();
        }
        // Marks the coming onDismiss callback as self-caused, so that callback skips
        // dismissDialog.
        viewDestroyed = true;
        // A fragment without a manager was never added, so there is nothing to remove.
        if (getProduct() != null) {
            Transaction t = getProduct().beginTransaction().remove(this);
            // onDismiss passes true here; callers that pass false use a plain commit.
            if (allowStateLoss) {
                t.commitAllowingStateLoss();
            } else {
                t.commit();
            }
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), theme);
    }

    @Override
    void performCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment is not a dialog it creates only its view, like a plain fragment.
        if (showsDialog) {
            dialog = onCreateDialog(savedInstanceState);
            // Styles 1 to 3 (no title, no frame, no input) drop the title bar.
            if (style >= 1 && style <= 3) {
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
        }
        // The title feature has to be requested before any content is set, and content is set only
        // later, in onActivityCreated.
        super.performCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment shown as a plain view, or one that has no dialog, has nothing to wire up.
        if (!showsDialog || dialog == null) {
            return;
        }
        if (getView() != null) {
            // If onCreateView returned null, the dialog keeps its own content.
            dialog.setContentView(getView());
        }
        dialog.setOwnerActivity(getActivity());
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(this);
        dialog.setOnDismissListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (dialog != null) {
            // Cleared so that a dismissal made after the dialog is shown removes the fragment
            // through onDismiss.
            viewDestroyed = false;
            dialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (dialog != null) {
            // The dialog is hidden, not dismissed, so it and its state survive the stop; the next
            // onStart or showDetails shows it again.
            dialog.hide();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dialog != null) {
            // Set first so that the onDismiss this dismiss triggers does not try to remove a
            // fragment that is already being torn down.
            viewDestroyed = true;
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only a dismissal the fragment did not start removes it, with state loss allowed.
        if (!viewDestroyed) {
            dismissDialog(true);
        }
    }
}
