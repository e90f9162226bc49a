/*
 * Subclasses set resultCode and resultData in their click handlers before dismissing.
 * onSaveInstanceState writes both into the Bundle, onCreate reads them back, and onDismiss hands
 * them over together with the fragment tag. show adds nothing when a fragment with the same tag is
 * already present. Once the view exists, touches outside the dialog no longer cancel it.
 */
package com.telteno.ms.ui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import app.core.ActivityHost;
import app.core.BaseDialogFragment;
import app.core.BaseFragment;
import app.core.Product;

/**
 * Keeps the dialog result across recreation and delivers it to the nearest DialogResultListener on dismiss.
 */
public abstract class BaseDialog extends BaseDialogFragment
{
    /**
     * Default code when a dialog closes without a choice. It is package-private, and subclasses in
     * this package write it directly. The values used are RESULT_OK (-1), BUTTON_POSITIVE (-1),
     * BUTTON_NEGATIVE (-2) and BUTTON_NEUTRAL (-3).
     */
    int resultCode = DialogInterface.BUTTON_NEGATIVE;
    Bundle resultData = null;
    /**
     * Reset to false on every show call; nothing in this class sets it to true.
     */
    public boolean shown;

    protected BaseDialog()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            // Restores the choice made before recreation, so a later dismissal still reports it.
            resultCode = savedInstanceState.getInt("BaseDialog.extra.result.code");
            resultData = savedInstanceState.getBundle("BaseDialog.extra.result.data");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if(null!=this.dialog)
        {
            this.dialog.setCanceledOnTouchOutside(false);  // this is set programatically
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt("BaseDialog.extra.result.code", resultCode);
        outState.putBundle("BaseDialog.extra.result.data", resultData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView()
    {
        if (null != dialog && getShowsDialog())
        {
            // Clears the message the dialog sends on dismiss before the view is torn down.
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void show(Product manager, String tag)
    {
        shown = false;
        // A fragment already under this tag means the dialog is present; skipping avoids a second
        // copy with the same tag.
        if (manager.findFragmentByTag(tag) == null)
        {
            super.show(manager, tag);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Skipped when the fragment is detached or its state is already saved, so no result is
        // delivered in those cases.
        if (isAdded() && !isStateSaved())
        {
            // Search parent fragments hierarchically for DialogResultListener implementation
            BaseFragment pf = getParentFragment();
            // Walks up the parent chain and stops at the first fragment that implements
            // DialogResultListener; pf ends as null if none does.
            while (pf != null)
            {
                if (DialogResultListener.class.isAssignableFrom(pf.getClass()))
                {
                    break;
                }
                pf = pf.getParentFragment();
            }

            // dialog resulted to Activity directly
            ActivityHost activityHost = (pf == null) ? getHostActivity() : null;

            // The listener is the parent found above; if there is none, it is the host activity
            // when that implements the interface; otherwise there is no listener and the result is
            // dropped.
            DialogResultListener resultListener = (pf != null) ?
                    (DialogResultListener) pf :
                    (null != activityHost) && DialogResultListener.class.isAssignableFrom(activityHost.getClass()) ? (DialogResultListener) activityHost : null;

            if (resultListener != null)
            {
                resultListener.onDialogResult(getTag(), resultCode, resultData);
            }
        }

        super.onDismiss(dialog);
    }

    public interface DialogResultListener
    {
        /**
         * tag is the tag given to show, so one listener can tell several dialogs apart.
         */
        void onDialogResult(String tag, int resultCode, Bundle resultData);
    }
}
