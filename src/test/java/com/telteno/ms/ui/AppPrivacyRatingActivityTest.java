/*
 * One Robolectric test checks the privacy rating screen from start to close. It installs an app
 * that asks for three sensitive permissions and opens the screen with group 3 requested. It then
 * waits for the list to fill and checks the groups and the details intent. Finally it confirms
 * that a remote-settings broadcast reporting changes finishes the activity.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.telteno.ms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.LocalBroadcastHelper;

/** The privacy rating screen lists apps by rating, opens details, closes on new remote settings. */
@RunWith(RobolectricTestRunner.class)
public class AppPrivacyRatingActivityTest {

    @Test
    public void listsAppsByRatingOpensDetailsAndClosesOnRemoteSettingsChange() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.spy";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Spy";
        // These requested permissions are what the app is rated on; the test expects them to rate
        // it 3.
        info.requestedPermissions = new String[]{"android.permission.READ_SMS", "android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION"};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);

        AppPrivacyRatingActivity activity = Robolectric.buildActivity(AppPrivacyRatingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppPrivacyRatingActivity.class)
                        .putExtra("extra_rating_group_to_open", 3)).setup().get();
        ExpandableListView list = activity.findViewById(R.id.ExpandableList);
        // The list fills in asynchronously. The loop polls at most 100 times, 20 ms apart (about 2
        // seconds), and idles the looper so posted results land. It stops as soon as group 0 is
        // expanded.
        for (int i = 0; i < 100 && !list.isGroupExpanded(0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Four rating groups are expected. The requested group 3 appears as group 0, holding the
        // single installed app.
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        assertTrue("rating 3 group opened", list.isGroupExpanded(0));
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));

        // Flat position 0 is the expanded group's header, so position 1 is its first child, the
        // installed app.
        list.performItemClick(null, 1, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppPrivacyDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("com.example.spy", details.getStringExtra("extra_details_package_name"));
        assertEquals(3, details.getIntExtra("extra_details_application_rating", -1));

        assertFalse(activity.isFinishing());
        // The changes flag must be true; the broadcast is only delivered once the looper is idled
        // below.
        LocalBroadcastHelper.getInstance(activity).sendBroadcast(new Intent("rss.bc_remote_settings_handled")
                .putExtra("rss.bc_extra_changes_happened", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
