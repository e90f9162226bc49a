/*
 * Tests ParentalControlApplicationListActivity in block mode and in time-limits mode against a
 * fake launcher app installed in the shadow package manager. setUp installs the package with a
 * label and a launcher activity. open() starts the screen with the mode extra and polls until the
 * list adapter is set. rowOf finds the app's row. Each tap is checked against the policy stored in
 * ProtectionManager's AppControlManager2, and the last test follows the footer into the
 * daily-limit screen.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telteno.ms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.core.AppControlManager2;
import app.core.AppControlSetting;
import app.core.Doorman;
import app.core.ProtectionManager;

/** The parent marks apps as blocked, or as time-limited, and the choice is stored. */
@RunWith(RobolectricTestRunner.class)
public class ParentalControlApplicationListActivityTest {
    private static final String GAME = "com.example.game";

    @Before
    public void setUp() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME;
        // Setting the label as nonLocalizedLabel lets it load without any resources.
        info.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(GAME, GAME + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        // A MAIN/LAUNCHER filter on an activity of the package makes it resolve as a launchable
        // app.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private ListView open(boolean timeLimitsMode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParentalControlApplicationListActivity.class)
                .putExtra("extra_is_set_time_limits_mode", timeLimitsMode);
        ActivityController<ParentalControlApplicationListActivity> controller =
                Robolectric.buildActivity(ParentalControlApplicationListActivity.class, intent).setup();
        ListView list = controller.get().findViewById(R.id.listView);
        // Polls up to 50 times, about one second of sleeping in total, running UI tasks including
        // delayed ones. If the adapter is never set, the list is returned with a null adapter and
        // the later calls fail.
        for (int i = 0; i < 50 && list.getAdapter() == null; i++) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return list;
    }

    private int rowOf(ListView list, String packageName) {
        // Header rows are skipped. The index still counts them, so the returned position can be
        // passed straight to performItemClick.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            if (packageName.equals(((IconCheckBoxListAdapter.AppControlListItem) list.getAdapter().getItem(i)).packageName)) {
                return i;
            }
        }
        throw new AssertionError(packageName + " not listed");
    }

    @Test
    public void blockModeTapBlocksAndUnblocksAndTheSwitchStoresBlockNewApps() {
        AppControlManager2 rules = ProtectionManager.getInstance().getScanStateStore();
        // Starting from AllowAlways fixes what the first tap must produce.
        rules.setAppPolicy(GAME, AppControlManager2.AppPolicy.AllowAlways);
        ListView list = open(false);
        int row = rowOf(list, GAME);

        // In block mode each tap toggles between AllowAlways and BlockAlways.
        shadowOf(list).performItemClick(row);
        assertEquals(AppControlManager2.AppPolicy.BlockAlways, rules.resolvePolicy(GAME, null));
        shadowOf(list).performItemClick(row);
        assertEquals(AppControlManager2.AppPolicy.AllowAlways, rules.resolvePolicy(GAME, null));

        FsmsSimpleSwitchItem blockNew = list.getRootView().findViewById(R.id.block_new_apps_switch);
        // The switch is flipped from whatever state it is in, and the new state must match the
        // stored BLOCK_NEW_APPS setting.
        blockNew.setChecked(!blockNew.isChecked());
        assertEquals(blockNew.isChecked(), rules.isSettingEnabled(AppControlSetting.BLOCK_NEW_APPS));
    }

    @Test
    public void timeModeTapTogglesTimeLimitButLeavesBlockedAppsAlone() {
        AppControlManager2 rules = ProtectionManager.getInstance().getScanStateStore();
        rules.setAppPolicy(GAME, AppControlManager2.AppPolicy.AllowAlways);
        ListView list = open(true);
        int row = rowOf(list, GAME);

        // In time mode each tap toggles between AllowAlways and AllowWithTimeLimits.
        shadowOf(list).performItemClick(row);
        assertEquals(AppControlManager2.AppPolicy.AllowWithTimeLimits, rules.resolvePolicy(GAME, null));
        shadowOf(list).performItemClick(row);
        assertEquals(AppControlManager2.AppPolicy.AllowAlways, rules.resolvePolicy(GAME, null));

        // An app that is already blocked stays blocked when it is tapped in time mode.
        rules.setAppPolicy(GAME, AppControlManager2.AppPolicy.BlockAlways);
        shadowOf(list).performItemClick(row);
        assertEquals(AppControlManager2.AppPolicy.BlockAlways, rules.resolvePolicy(GAME, null));
    }

    @Test
    public void timeModeFooterOpensTheDailyLimitWhichSetsEveryDay() {
        ListView list = open(true);
        list.getRootView().findViewById(R.id.footer_button).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ParentalControlSetDailyLimitActivity.class.getName(), next.getComponent().getClassName());
        // The footer starts the daily-limit screen and finishes the list.
        assertTrue(((ParentalControlApplicationListActivity) list.getContext()).isFinishing());

        ParentalControlSetDailyLimitActivity limit = Robolectric.buildActivity(ParentalControlSetDailyLimitActivity.class, next).setup().get();
        ((NumberPicker) limit.findViewById(R.id.time_picker)).setValue(3);
        // With the picker at 3, the assertions below expect 90 × 60,000 = 5,400,000 ms as the
        // daily limit.
        limit.findViewById(R.id.dlg_b1).performClick();

        AppControlManager2 rules = ProtectionManager.getInstance().getScanStateStore();
        // Days 1 to 7 must each have the same limit, with hasAdHoc set.
        for (int day = 1; day <= 7; day++) {
            Doorman.TimeLimitRule rule = rules.getDaySchedule(day);
            assertEquals(90 * 60_000, rule.dailyLimit);
            assertTrue(rule.hasAdHoc);
        }
        // Saving the limit also turns on usage tracking and closes the screen.
        assertTrue(rules.isUsageTracked());
        assertTrue(limit.isFinishing());
    }
}
