/*
 * Checks that AppNotifier posts each notification under the id it is given, with that id's
 * channel, title, text and auto-cancel flag. A Robolectric shadow of the NotificationManager reads
 * back what was posted. Some ids take a text argument, and a call that does not match its id
 * returns false. A duration in milliseconds is worded in hours and minutes.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

/** Notifications by id, with their channels. */
@RunWith(RobolectricTestRunner.class)
public class AppNotifierTest {
    /**
     * The Robolectric application context, shared by the notifier under test and the shadow below.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Reads back posted notifications by id, so each test can inspect what a call posted.
     */
    private final ShadowNotificationManager shadow =
            Shadows.shadowOf(context.getSystemService(NotificationManager.class));

    @Test
    public void notificationIsPostedOnItsChannelWithItsTexts() {
        AppNotifier notifier = new AppNotifier(context);
        assertTrue(notifier.showNotification(-27));
        Notification n = shadow.getNotification(-27);
        assertEquals("com.telteno.ufo.2", n.getChannelId());
        assertEquals("Your device is protected.", n.extras.getString(Notification.EXTRA_TITLE));
        // The channel must be registered with the NotificationManager itself, not only named on
        // the notification.
        assertEquals("General", context.getSystemService(NotificationManager.class).getNotificationChannel("com.telteno.ufo.2").getName().toString());
        // FLAG_AUTO_CANCEL is a bit in flags, so it is masked rather than compared.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void callersOfCreateBrowsingNotificationShowThatId() {
        new AppNotifier(context).createBrowsingNotification(-52);
        Notification n = shadow.getNotification(-52);
        assertNotNull(n);
        assertEquals("com.telteno.z2.nc.090.lifecycle", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void argumentsFillTheTextAndWrongArgumentsPostNothing() {
        AppNotifier notifier = new AppNotifier(context);
        assertTrue(notifier.showNotification(-29, "Lost phone located"));
        assertEquals("Lost phone located", shadow.getNotification(-29).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Id -29 requires its text argument, so the bare call returns false.
        assertFalse(notifier.showNotification(-29));
        assertFalse(notifier.showNotification(-1));
        // Nothing is posted for a rejected id.
        assertNull(shadow.getNotification(-1));
    }

    @Test
    public void timeLeftIsWorded() {
        AppNotifier notifier = new AppNotifier(context);
        // 5,400,000 ms is 5,400 s, which is 90 min, so the text reads "1 h 30 min".
        notifier.showNotification(-45, 5_400_000, true, false, null, true);
        assertEquals("1 h 30 min of device time left.",
                shadow.getNotification(-45).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
