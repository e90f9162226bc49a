/*
 * Checks ApplicationDataState's version marker against the SharedPreferences file that holds it,
 * reading the raw stored string directly. A fresh state loads "1" and stores something other than
 * the plain string "1", and a new state over the same file reads "1" back. A stored value the
 * cipher cannot read as the marker loads as null until saveVersion writes it again.
 */
package com.telteno.ms.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.DeviceCipherProvider;

/**
 * The data marker that decides the wipe at start (the plain Application: the marker does
 * not need the app's start).
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationDataStateTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The file is opened with the same name and mode that the marker is stored under, so the test
     * can read and overwrite the raw "VersionId" entry.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("04112016_001", Context.MODE_PRIVATE);

    @Test
    public void freshInstallGetsAnEncryptedMarkerOne() {
        ApplicationDataState state = new ApplicationDataState(context, DeviceCipherProvider.getInstance(context));
        // On a file with no marker, loadVersion still answers "1", and the raw entry is then
        // compared with the plain string.
        assertEquals("1", state.loadVersion());
        assertNotEquals("1", prefs.getString("VersionId", null));
        // A later start reads the same marker.
        assertEquals("1", new ApplicationDataState(context, DeviceCipherProvider.getInstance(context)).loadVersion());
    }

    @Test
    public void foreignOrDamagedMarkerIsNotOne() {
        // commit() writes synchronously, so the state created next already sees this value.
        prefs.edit().putString("VersionId", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=").commit();
        ApplicationDataState state = new ApplicationDataState(context, DeviceCipherProvider.getInstance(context));
        assertNull(state.loadVersion());
        // saveVersion replaces the unreadable entry with one that loads as "1".
        state.saveVersion();
        assertEquals("1", state.loadVersion());
    }
}
