/*
 * Tests log out from AccountDetailsActivity under parental control, where a security code must be
 * entered first. enterCode taps log out, types the code into the dialog and confirms it. shown()
 * idles the main looper and returns the AlertDialog held by the BaseDialogFragment with the given
 * tag. A wrong code gives a toast and no confirmation, while the accepted code leads to a
 * confirmation whose OK forgets the account.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.core.AppControlTestSupport;
import app.core.BaseDialogFragment;

/**
 * Log out from the account screen (own JVM: the device administrator singleton
 * keeps the first application's policy manager).
 */
@RunWith(RobolectricTestRunner.class)
public class LogOutTest {

    private static AlertDialog shown(AccountDetailsActivity screen, String tag) {
        // Idling lets the fragment transaction commit first. Reading dialog throws
        // NullPointerException if no fragment carries the tag.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ((BaseDialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).dialog;
    }

    private static void enterCode(AccountDetailsActivity screen, String code) {
        screen.findViewById(R.id.button_log_out).performClick();
        AlertDialog dialog = shown(screen, "kjhrf9g54safdyf");
        ((EditText) dialog.getCurrentFocus()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void logOutForgetsTheAccountAfterTheSecurityCodeUnderParentalControl() {
        // With parental control on, log out asks for the security code.
        AppControlTestSupport.enableParentalControl();
        ApplicationSettings settings = ApplicationSettings.getInstance();
        settings.putString(ApplicationSettings.Key.SAFE_USER_UUID, "user-1");
        settings.putString(ApplicationSettings.Key.CCR_CLIENT_UUID, "device-1");
        AccountDetailsActivity screen = Robolectric.buildActivity(AccountDetailsActivity.class).setup().get();

        enterCode(screen, "1111");
        // The code 1111 is rejected with the wrong-code toast, and no confirmation fragment is
        // added.
        assertEquals(screen.getString(R.string.error_wrong_security_code), ShadowToast.getTextOfLatestToast());
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("fdsa6jhg457645"));

        enterCode(screen, "2468");
        // The code 2468 passes, so the confirmation dialog appears and its OK is pressed.
        shown(screen, "fdsa6jhg457645").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Both the user id and the device id are removed, and the screen then closes.
        assertNull(settings.getString(ApplicationSettings.Key.SAFE_USER_UUID));
        assertNull(settings.getString(ApplicationSettings.Key.CCR_CLIENT_UUID));
        assertTrue(screen.isFinishing());
    }
}
