package com.telteno.ms.ui.toasts;

import android.content.Context;
import android.widget.Toast;

import com.telteno.ms.R;

/**
 * Explains banking protection in a toast.
 */
public final class FsmsToastBanking {
    private final Context context;

    public FsmsToastBanking(Context context) {
        this.context = context;
    }

    /** Shows the explanation; longDuration picks the long toast. */
    public void show(boolean longDuration) {
        Toast.makeText(context, R.string.toast_banking_protection,
                longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
