/*
 * Drives LoginlessSmsWaitingActivity through both endings of an SMS sign-in: a reply arriving as
 * the SMS retriever broadcast, and no reply before the timeout. Each press of the send button
 * starts an ACTION_SENDTO activity and shows the waiting spinner. The keyword in brackets is
 * passed to SafeLoginActivity as safe.attribution.id, while the fallback button opens
 * SafeLoginActivity without it.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.telteno.ms.R;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** Loginless SMS sign-in, with its timeout and the safe-login fallback. */
@RunWith(RobolectricTestRunner.class)
public class LoginlessSmsTest {

    @Test
    public void keywordOfTheRetrievedSmsOpensSafeLoginTimeoutOffersTheFallback() {
        LoginlessSmsWaitingActivity screen = Robolectric.buildActivity(LoginlessSmsWaitingActivity.class).setup().get();
        screen.findViewById(R.id.loginless_sms_send_button).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(screen).getNextStartedActivity().getAction());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loginless_sms_waiting_progress).getVisibility());

        // What Play services' SMS retriever broadcasts when the reply arrives.
        screen.sendBroadcast(new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", 0)
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", "Sign in with [k3yw0rd] now"));
        // Idling lets the broadcast reach the activity's receiver, which then starts the next
        // screen.
        ShadowLooper.idleMainLooper();
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(SafeLoginActivity.class.getName(), login.getComponent().getClassName());
        // Only the text between the brackets is passed on, so "Sign in with [k3yw0rd] now" yields
        // k3yw0rd.
        assertEquals("k3yw0rd", login.getStringExtra("safe.attribution.id"));

        // No reply within a minute: listening stops and safe login is offered.
        screen.findViewById(R.id.loginless_sms_send_button).performClick();
        // Discards the SMS intent from the second send, so the next read sees only the fallback's
        // start.
        shadowOf(screen).getNextStartedActivity();
        // Advancing the looper clock by 61 seconds passes a one-minute wait by one second.
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loginless_sms_fallback_safe_login).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.loginless_sms_waiting_progress).getVisibility());
        screen.findViewById(R.id.loginless_sms_fallback_safe_login).performClick();
        login = shadowOf(screen).getNextStartedActivity();
        assertEquals(SafeLoginActivity.class.getName(), login.getComponent().getClassName());
        // The fallback sign-in carries no attribution id.
        assertFalse(login.hasExtra("safe.attribution.id"));
    }
}
