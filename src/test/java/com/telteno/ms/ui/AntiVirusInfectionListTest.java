/*
 * Plants a test virus file on external storage, records it as an infection and drives the delete
 * button of the infection list. The list fills and the delete completes asynchronously, so
 * AvTestSupport.idle is called in loops capped at 200 rounds. The test then checks that the file
 * is gone, that the activity is finishing and that the stored infection flag is cleared.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.AvTestSupport;

/** The infection list deletes the infected file and closes when none is left. */
@RunWith(RobolectricTestRunner.class)
public class AntiVirusInfectionListTest {

    @Test
    public void deletingTheListedInfectionRemovesTheFileAndClosesTheList() throws Exception {
        AvTestSupport.startEngine();
        java.io.File threat = AvTestSupport.eicar(new java.io.File(Environment.getExternalStorageDirectory(), "Download/eicar.com"));
        AvTestSupport.storeInfection(threat, "EICAR");
        // Setting the flag to true here lets the last assertion show that the delete cleared it,
        // rather than it never having been set.
        ApplicationSettings.getInstance().setInfectionStatus(true);
        AntiVirusInfectionListActivity list = Robolectric.buildActivity(AntiVirusInfectionListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.list_view_id);
        for (int i = 0; i < 200 && rows.getAdapter().getCount() == 0; i++) {
            AvTestSupport.idle();
        }
        assertEquals(1, rows.getAdapter().getCount());

        list.findViewById(R.id.delete_button_id).performClick();
        for (int i = 0; i < 200 && !list.isFinishing(); i++) {
            AvTestSupport.idle();
        }
        assertFalse(threat.exists());
        assertTrue(list.isFinishing());
        assertFalse(ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.INFECTION_STATUS));
    }
}
