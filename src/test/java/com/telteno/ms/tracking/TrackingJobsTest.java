package com.telteno.ms.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.local.AvDayResult;
import com.telteno.ms.tracking.local.BpDayResult;
import com.telteno.ms.tracking.local.LocalStatsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.core.Clock;
import app.core.DeviceCipherProvider;
import app.core.ProtectionManager;

/**
 * Tracking, from the app's start (the application of the manifest).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static final class Result implements LocalStatsManager.ICallBack {
        final CountDownLatch done = new CountDownLatch(1);
        AvDayResult[] av;
        BpDayResult[] bp;

        @Override
        public void onResult(AvDayResult[] results, BpDayResult[] bpResults) {
            av = results;
            bp = bpResults;
            done.countDown();
        }
    }

    private Result statistics() throws InterruptedException {
        Result result = new Result();
        ProtectionManager.getLocalStats().requestStatistics(result);
        assertTrue(result.done.await(10, TimeUnit.SECONDS));
        return result;
    }

    /** Each caller's event, browsing tracking too, reaches the local tracker; today is the last of 30 days. */
    @Test
    public void eventsReachTheLocalStatistics() throws InterruptedException {
        ITrackingHelper tracking = TrackingHelper.getInstance();
        // The block page's event, as the browser reports it through SafeBrowserTracker.
        BrowserTrackingHelper.trackBlockPageShown(context, "malicious", "fs_browser");
        Intent track;
        do {
            track = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!SafeBrowserTracker.class.getName().equals(track.getComponent().getClassName()));
        Robolectric.buildService(SafeBrowserTracker.class, track).create().startCommand(0, 1);
        tracking.onEvent(32);
        tracking.onEvent(32);
        // The app privacy rating's event: an installed app, encrypted as the caller passes it.
        PackageInfo rated = new PackageInfo();
        rated.packageName = "com.example.rated";
        rated.firstInstallTime = System.currentTimeMillis();
        Shadows.shadowOf(context.getPackageManager()).installPackage(rated);
        String me = DeviceCipherProvider.getInstance(context).encryptString(rated.packageName);
        tracking.onEvent(33, me, 3);
        tracking.onEvent(33, me, 3);
        Result result = statistics();
        assertEquals(30, result.av.length);
        assertEquals(1, result.bp[29].notified);
        assertEquals(2, result.bp[29].blocked);
        // One install counts once, with flag 3 also as needing repair.
        assertEquals(1, result.av[29].infected);
        assertEquals(1, result.av[29].repairNeeded);
    }

    /** Events older than 31 days are dropped at the next insert; a day ago lands on day 28. */
    @Test
    public void oldEventsAreDropped() throws InterruptedException {
        Clock clock = Clock.getInstance();
        try {
            clock.overrideTime = System.currentTimeMillis() - 40L * 24 * 3600 * 1000;
            TrackingHelper.getInstance().onEvent(11, "malicious", "browser", false);
            // The tracker stamps an event when its thread takes it: let it take this one first.
            statistics();
            clock.overrideTime = System.currentTimeMillis() - 24L * 3600 * 1000;
            TrackingHelper.getInstance().onEvent(11, "malicious", "browser", false);
            Result result = statistics();
            assertEquals(1, result.bp[28].notified);
            int total = 0;
            for (BpDayResult day : result.bp) {
                total += day.notified;
            }
            assertEquals(1, total);
        } finally {
            clock.overrideTime = Clock.NO_OVERRIDE;
        }
    }

    /** The Play Store's referrer broadcast is stored for later readers. */
    @Test
    public void installReferrerIsStored() {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName())
                .putExtra("referrer", "utm_source=test&utm_medium=unit");
        context.sendBroadcast(intent);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        TrackingHelper tracking = (TrackingHelper) TrackingHelper.getInstance();
        assertEquals("utm_source=test&utm_medium=unit",
                tracking.settings.getString(TrackingHelper.TrackingSettingsKey.REFERRER));
        // A broadcast without a referrer keeps the stored one.
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName()));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=test&utm_medium=unit",
                tracking.settings.getString(TrackingHelper.TrackingSettingsKey.REFERRER));
    }
}
