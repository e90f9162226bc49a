/*
 * Checks that the protection statistics screen, reached by the pagetype:7 link through
 * LauncherActivity and then MainActivity, charts infections per day over the last 30 days. job
 * writes finished scan rows straight into the database before any screen opens. The test then
 * polls until the chart has data, checks the values in that data, and finally draws the chart into
 * a bitmap and measures each day's red column. That means both the data set and the rendered bars
 * have to agree with the stored jobs.
 */
package com.telteno.ms.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;

import com.telteno.ms.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.core.BarChart;
import app.core.BarChartData;
import app.core.DatabaseManager;
import app.core.YAxis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The statistics link opens the screen, which charts the stored scans of the last 30 days. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProtectionStatisticsTest {

    @After
    public void uninstall() {
        new FirstRunTest().uninstall();
    }

    /** A finished scan job as the scanner stores it: files scanned (c6), infections (c7), end time (c11). */
    private static void job(int daysAgo, int files, int infections) {
        DatabaseManager jobs = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        // Inserts a job to obtain its row id, then overwrites that row in table t1 with the counts
        // and the end time.
        long id = jobs.insertJob(2, "/sdcard", false, false);
        ContentValues done = new ContentValues();
        done.put("c6", files);
        done.put("c7", infections);
        // End time is now minus whole days; the L suffix makes the product a long, because 30 days
        // is 2,592,000,000 ms, which is above the int maximum of 2,147,483,647.
        done.put("c11", System.currentTimeMillis() - daysAgo * 86400000L);
        jobs.database.updateRows("t1", done, "_id = ?", new String[] { String.valueOf(id) });
    }

    @Test
    public void statisticsLinkChartsTheInfectionsOfEachDay() throws Exception {
        MainActivityTest.returningUser();
        // Two jobs today add up to 2 infections; the job 29 days back is the oldest one counted
        // and the one 30 days back falls outside the window.
        job(0, 120, 2);
        job(0, 40, 0);
        job(1, 10, 1);
        job(29, 5, 3);
        job(30, 5, 4);

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.telteno.ms://pagetype:7"))).setup().get();
        // The link passes from LauncherActivity to MainActivity, and the statistics intent is read
        // from the application's shadow rather than from either activity's.
        Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProtectionStatisticsActivity.class.getName(), opened.getComponent().getClassName());

        ProtectionStatisticsActivity screen = Robolectric.buildActivity(ProtectionStatisticsActivity.class, opened).setup().get();
        BarChart chart = (BarChart) screen.findViewById(R.id.statistics_chart);
        // Chart data arrives later than setup; the loop waits up to 200 rounds of 25 ms (5
        // seconds), idling the main looper each round so posted work runs.
        for (int i = 0; i < 200 && chart.getBarData() == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // Infections, not files scanned, per day from 29 days ago to today; the job of 30 days ago is out.
        BarChartData data = chart.getBarData();
        assertEquals(30, data.xValues.size());
        float[] infected = new float[30];
        for (int day = 0; day < 30; day++) {
            infected[day] = data.dataSets.get(0).get(day).getValue();
        }
        float[] expected = new float[30];
        // Index 0 is the oldest day, 29 days ago, with 3 infections; index 28 is yesterday with 1,
        // and index 29 is today with 2 + 0.
        expected[0] = 3;
        expected[28] = 1;
        expected[29] = 2;
        assertTrue(java.util.Arrays.toString(infected), java.util.Arrays.equals(expected, infected));

        // The drawn red bars stand as high as the days' counts.
        Bitmap picture = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(picture));
        int[] heights = new int[30];
        for (int day = 0; day < 30; day++) {
            // The centre of day d in chart units, with group space g, is d * (2 + g) + g / 2, for
            // example 3 * (2 + g) + g / 2 for day 3; the left-axis transformer then turns it into
            // a pixel column.
            float[] centre = { day * (2 + data.getGroupSpace()) + data.getGroupSpace() / 2f, 0f };
            chart.getTransformer(YAxis.AxisDependency.LEFT).pointValuesToPixel(centre);
            for (int y = 0; y < picture.getHeight(); y++) {
                // Counts the pixels in that column that exactly equal the warning_text colour,
                // which gives the height of the bar in pixels.
                heights[day] += picture.getPixel((int) centre[0], y) == screen.getColor(R.color.warning_text) ? 1 : 0;
            }
        }
        assertEquals(0, heights[1]);
        // Only the ordering is checked: 3, 2 and 1 infections must give strictly falling heights,
        // each above zero, while day 1 with no infections shows no red at all.
        assertTrue(java.util.Arrays.toString(heights), heights[0] > heights[29] && heights[29] > heights[28] && heights[28] > 0);
    }
}
