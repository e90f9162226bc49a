package com.telteno.ms.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The activity counter that decides whether the app may exit under background restriction
 * (it exits unless an activity is started and none is paused), as the app's start registers it.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityCodeCacheTest {

    @Test
    public void foregroundActivityIsCountedUntilItFinishes() {
        SecurityCodeCache cache = SecurityCodeCache.getInstance();
        int before = cache.startedCount;

        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(before + 1, cache.startedCount);
        assertTrue(cache.pausedActivities.isEmpty());

        screen.pause();
        assertTrue(cache.pausedActivities.containsKey("Activity"));
        screen.resume();
        assertTrue(cache.pausedActivities.isEmpty());

        screen.get().finish();
        screen.pause().stop().destroy();
        assertEquals(before, cache.startedCount);
    }
}
