/*
 * Checks that the banking-protection screen's button starts BrowserActivity with ACTION_MAIN.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The banking-protection info screen opens the safe browser from its button. */
@RunWith(RobolectricTestRunner.class)
public class BankingProtectionActivityTest {

    @Test
    public void openBrowserButtonStartsTheSafeBrowser() {
        BankingProtectionActivity banking = Robolectric.buildActivity(BankingProtectionActivity.class).setup().get();
        banking.findViewById(R.id.banking_open_browser).performClick();
        Intent started = shadowOf(banking).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
    }
}
