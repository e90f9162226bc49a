/*
 * Starts the engine and waits until the Downloads observer is ready. Then it writes the test file
 * into Downloads, announces a media store change, and expects the scanner to record an infection
 * under the file's path.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A file that turns up in Downloads is scanned once the media store changes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadWatchTest {

    @Test
    public void newDownloadIsScanned() throws Exception {
        AvTestSupport.startEngine();
        // Up to 200 idle rounds for the observer's lastModifiedTimes to be set; the file is
        // written only after that.
        for (int i = 0; i < 200 && DownloadFolderObserver.getInstance().lastModifiedTimes == null; i++) {
            AvTestSupport.idle();
        }
        File download = AvTestSupport.eicar(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "eicar.com"));

        AvTestSupport.app().getContentResolver().notifyChange(MediaStore.Files.getContentUri("external"), null);

        assertEquals("EICAR-AV-Test", AvTestSupport.awaitInfection(download.getPath()));
    }
}
