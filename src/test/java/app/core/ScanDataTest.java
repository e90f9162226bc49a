/*
 * Starts the engine and writes an EICAR file into Documents on external storage. The test expects
 * the folder not to be clean and waits for the infection name. It then polls the jobs list through
 * the provider for the matching job, queries that job by id, and finds the infection in the
 * all-time list. Last, it reads the infection's name by its id and expects a delete through the
 * provider to throw IllegalAccessError.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A finished scan's job and infection are read through the scan content
 * provider (jobs/#, infections/#, infections/alltime), which refuses writes.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanDataTest {

    @Test
    public void finishedScanIsReadThroughTheProvider() throws Exception {
        AvTestSupport.startEngine();
        File folder = new File(Environment.getExternalStorageDirectory(), "Documents");
        File threat = AvTestSupport.eicar(new File(folder, "eicar.com"));

        assertFalse(ProtectionManager.getInstance().antiVirus.isPathClean(folder.getPath()));
        assertEquals("EICAR-AV-Test", AvTestSupport.awaitInfection(threat.getPath()));

        long job = -1;
        // This allows up to 200 idle rounds. If no row matches, job stays -1 and the by-id query
        // below is made with -1.
        for (int i = 0; i < 200 && job < 0; i++) {
            AvTestSupport.idle();
            try (Cursor c = AvTestSupport.query("jobs", "_id", "c1", "c3", "c7")) {
                while (c.moveToNext()) {
                    // A finished folder scan (type 2) of the folder with its one infection.
                    if (c.getInt(1) == 2 && folder.getPath().equals(c.getString(2)) && c.getInt(3) == 1) {
                        job = c.getLong(0);
                    }
                }
            }
        }
        try (Cursor c = AvTestSupport.query("jobs/" + job, "c1")) {
            // The by-id URI must yield exactly that job's row.
            assertEquals(1, c.getCount());
        }
        long infection;
        try (Cursor c = AvTestSupport.query("infections/alltime", "_id", "c1", "c2")) {
            // The first all-time row must be this scan's infection, tied to the job found above.
            assertTrue(c.moveToFirst());
            assertEquals(job, c.getLong(1));
            assertEquals(threat.getPath(), c.getString(2));
            infection = c.getLong(0);
        }
        try (Cursor c = AvTestSupport.query("infections/" + infection, "c4")) {
            assertTrue(c.moveToFirst());
            assertEquals("EICAR-AV-Test", c.getString(0));
        }
        // The AssertionError is not an IllegalAccessError, so a delete that returns normally fails
        // the test. Only the IllegalAccessError is swallowed.
        try {
            AvTestSupport.app().getContentResolver().delete(ScanDataProvider.getInfectionsUri(AvTestSupport.app()), null, null);
            throw new AssertionError("deleted");
        } catch (IllegalAccessError expected) {
        }
    }
}
