/*
 * Starts LauncherActivity with different intents and checks the extras on the MainActivity intent
 * it forwards. forward() requires that the launcher finished itself and started MainActivity, then
 * returns that intent so each test only has to inspect its extras.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher entry forwards to MainActivity, with the page of a link or extra. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private static Intent forward(Intent start) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, start).setup().get();
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void launcherStartOpensMainActivityAsStartedByUser() {
        Intent next = forward(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // A plain launcher start carries the started-by-user flag and no page type.
        assertTrue(next.getBooleanExtra("intent_app_started_by_user", false));
        assertFalse(next.hasExtra("pagetype"));
    }

    @Test
    public void pagetypeLinkOpensItsPage() {
        // The page number follows "pagetype:" in a link with the app's own scheme, so this link
        // becomes the int extra 5.
        Intent next = forward(new Intent(Intent.ACTION_VIEW, Uri.parse("com.telteno.ms://pagetype:5")));
        assertEquals(5, next.getIntExtra("pagetype", -1));
        // A link start is not marked as started by the user.
        assertFalse(next.hasExtra("intent_app_started_by_user"));
    }

    @Test
    public void pagetypeExtraWinsOverTheLink() {
        // The link asks for page 5 and the extra asks for page 1; the forwarded page is 1.
        Intent start = new Intent(Intent.ACTION_VIEW, Uri.parse("com.telteno.ms://pagetype:5")).putExtra("pagetype", 1);
        assertEquals(1, forward(start).getIntExtra("pagetype", -1));
    }

    @Test
    public void linkOfAnotherSchemeOpensTheStartPage() {
        // A link with a foreign scheme is ignored: there is no page extra, and the start is
        // handled like a launcher start.
        Intent next = forward(new Intent(Intent.ACTION_VIEW, Uri.parse("other://pagetype:5")));
        assertFalse(next.hasExtra("pagetype"));
        assertTrue(next.getBooleanExtra("intent_app_started_by_user", false));
    }
}
