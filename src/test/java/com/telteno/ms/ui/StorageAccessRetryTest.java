package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.telteno.ms.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.core.AvTestSupport;

/**
 * The error path of deleting an infection: an infected item the app may not delete opens the
 * storage-access screen; once access is granted through the document-tree picker, the delete is
 * sent again.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageAccessRetryTest {

    @Test
    public void deleteRefusedAsksForStorageAccessAndRetries() throws Exception {
        AvTestSupport.startEngine();
        // A folder with content cannot be deleted as a file: the delete is refused.
        File locked = new File(Environment.getExternalStorageDirectory(), "Download/locked.apk");
        AvTestSupport.eicar(new File(locked, "classes.dex"));
        AvTestSupport.storeInfection(locked, "EICAR");
        AntiVirusInfectionListActivity list = Robolectric.buildActivity(AntiVirusInfectionListActivity.class).setup().get();
        for (int i = 0; i < 200 && !list.findViewById(R.id.delete_button_id).isEnabled(); i++) {
            AvTestSupport.idle();
        }

        list.findViewById(R.id.delete_button_id).performClick();
        ShadowLooper.idleMainLooper();
        Intent ask = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(AntiVirusStoragePermissionActivity.class.getName(), ask.getComponent().getClassName());

        // The screen's dialog opens the picker; the picked folder's grant is kept and passed back.
        AntiVirusStoragePermissionActivity access = Robolectric.buildActivity(AntiVirusStoragePermissionActivity.class, ask).setup().get();
        ShadowLooper.idleMainLooper();
        access.getSupportFragmentManager().findFragmentByTag("dialog.storage.permission").getView().findViewById(R.id.stdOkBtn).performClick();
        Intent picker = shadowOf(access).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(access).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload")));
        assertEquals(Activity.RESULT_OK, shadowOf(access).getResultCode());

        shadowOf(list).receiveResult(ask, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        // Sent again; still refused here, so access is asked for again.
        assertEquals(AntiVirusStoragePermissionActivity.class.getName(),
                shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
