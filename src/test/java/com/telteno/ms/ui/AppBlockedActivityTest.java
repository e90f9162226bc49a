/*
 * Robolectric tests drive AppBlockedActivity through its dialog fragments. One installs a fake
 * package, opens the block notice for it, and checks the message and what closing does. The other
 * stores a parent password and passes the extra-time request through PasswordVerificationActivity.
 * It then follows the intent that screen starts into AppBlockedActivity and checks how much time
 * the picker adds. Both tests reach the dialogs through dialogView.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.FSMSPasswordUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppControlManager2;
import app.core.ProtectionManager;

/** The block notices, and extra time asked for and granted with the parent's password. */
@RunWith(RobolectricTestRunner.class)
public class AppBlockedActivityTest {

    /**
     * Returns the root view of the dialog fragment shown under tag. The assertion fails if no
     * fragment is found, and the cast fails if the fragment is not an app.core.BaseDialogFragment.
     */
    private static View dialogView(AppBlockedActivity activity, String tag) {
        // The fragment is added by a pending transaction, so the main looper must be drained
        // before findFragmentByTag can see it.
        shadowOf(Looper.getMainLooper()).idle();
        Object fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " shown", fragment);
        return ((app.core.BaseDialogFragment) fragment).getView();
    }

    @Test
    public void blockedAppNoticeNamesTheAppAndClosingGoesHome() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // The label set here is the name the notice is expected to show in "Game is blocked.".
        info.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);

        AppBlockedActivity activity = Robolectric.buildActivity(AppBlockedActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppBlockedActivity.class)
                        .putExtra(AppBlockedActivity.EXTRA_PACKAGE, "com.example.game")).setup().get();
        View view = dialogView(activity, "app_blocked");

        assertEquals("Game is blocked.", ((TextView) view.findViewById(R.id.message)).getText().toString());
        view.findViewById(R.id.blocked_app_close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // getNextStartedActivity takes the next recorded intent; closing must both finish the
        // screen and launch one with the home category.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void parentPasswordThenChosenMinutesAreAddedToTodaysExtraTime() {
        FSMSPasswordUtility.savePassword("2468", null);
        AppControlManager2 rules = ProtectionManager.getInstance().getScanStateStore();
        // Sets the starting value that getSyncInterval reads back at the end; the final check adds
        // the granted time to this 600_000.
        rules.setSettingsVersion(600_000);

        PasswordVerificationActivity password = Robolectric.buildActivity(PasswordVerificationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PasswordVerificationActivity.class)
                        .putExtra(PasswordVerificationActivity.EXTRA_ADD_ADHOC_TIME_REQUESTED, true)).setup().get();
        password.passwordField.setText("2468");
        // The confirm button is found by position: it must stay the second child of the password
        // field's parent layout.
        LinearLayout layout = (LinearLayout) password.passwordField.getParent();
        layout.getChildAt(1).performClick();
        Intent next = shadowOf(password).getNextStartedActivity();
        assertEquals(AppBlockedActivity.class.getName(), next.getComponent().getClassName());

        // The intent started after the right password is built into a real AppBlockedActivity, so
        // the extra-time request really travels through both screens.
        AppBlockedActivity activity = Robolectric.buildActivity(AppBlockedActivity.class, next).setup().get();
        View view = dialogView(activity, "add_more_time");
        ((NumberPicker) view.findViewById(R.id.time_picker)).setValue(2);
        view.findViewById(R.id.dlg_b1).performClick();

        // Picker value 2 is expected to grant 30 minutes: 600,000 + 30 × 60,000 = 2,400,000.
        assertEquals(600_000 + 30 * 60_000, rules.getSyncInterval());
    }
}
