/*
 * Checks the privacy content provider through the app's ContentResolver, against three packages
 * installed into Robolectric's package manager before each test: one asking for SMS, location,
 * camera and internet permissions, one asking only for coarse location, and one asking for none.
 * The tests query rating counts, per-rating app lists, per-app details and per-category
 * permissions. A last test installs a fourth package and broadcasts its install to check that the
 * counts are rebuilt.
 */
package com.telteno.ms.applicationprivacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract.Ratings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The privacy provider rates non-system apps by the sensitive categories they request. */
@RunWith(RobolectricTestRunner.class)
public class AppPrivacyContentProviderTest {
    private ContentResolver resolver;

    /**
     * Builds a PackageInfo whose label is the last dot-separated part of the package name, so
     * "com.example.spy" gets the label "spy". Calling it with no permissions gives an empty
     * requestedPermissions array, not null.
     */
    static void install(String packageName, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = packageName.substring(packageName.lastIndexOf('.') + 1);
        info.requestedPermissions = permissions;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Before
    public void setUp() {
        // The resolver comes from the same application whose package manager receives the
        // installs, so provider queries see these packages.
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // These three installs set the baseline that every test reads: four requested permissions,
        // one, and none.
        install("com.example.spy", "android.permission.READ_SMS", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.CAMERA", "android.permission.INTERNET");
        install("com.example.maps", "android.permission.ACCESS_COARSE_LOCATION");
        install("com.example.calc");
    }

    /**
     * Reads the named column from every remaining row and then closes the cursor, so each cursor
     * passed in must be fresh and cannot be used afterwards. A null cursor makes moveToNext throw.
     */
    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return values;
    }

    @Test
    public void ratesAppsByTheCategoriesTheyRequest() {
        // There is one count per rating row, in the provider's row order: one app each in the
        // first, second and fourth rows and none in the third.
        assertEquals(List.of("1", "1", "0", "1"), countsByRating());
        // The path segment after ALL_URI selects a single rating value: "3" lists only the spy
        // package and "1" only the maps package.
        assertEquals(List.of("com.example.spy"), column(resolver.query(Uri.withAppendedPath(Ratings.ALL_URI, "3"), null, null, null, null), Ratings.APP_PACKAGENAME));
        assertEquals(List.of("com.example.maps"), column(resolver.query(Uri.withAppendedPath(Ratings.ALL_URI, "1"), null, null, null, null), Ratings.APP_PACKAGENAME));
        // With no segment, ALL_URI gives one row per rating group, and each group's label ends in
        // its app count in parentheses.
        List<String> groups = column(resolver.query(Ratings.ALL_URI, null, null, null, null), Ratings.RATING_VALUE_STRING);
        assertEquals("High privacy risk (1)", groups.get(0));
        assertEquals("No privacy risk (1)", groups.get(3));
    }

    /**
     * Reads column index 1 as an int rather than a named column, so this helper depends on the
     * provider's column order.
     */
    private List<String> countsByRating() {
        Cursor cursor = resolver.query(Ratings.RATINGS_URI, null, null, null, null);
        List<String> counts = new ArrayList<>();
        while (cursor.moveToNext()) {
            counts.add(String.valueOf(cursor.getInt(1)));
        }
        cursor.close();
        return counts;
    }

    @Test
    public void detailsListTheCategoriesAndPermissionsOfOneApp() {
        // Four requested permissions give four detail rows in this order, and the last row is
        // RATING_OTHER.
        assertEquals(List.of(Ratings.RATING_CAT_READS_MESSAGES, Ratings.RATING_CAT_KNOWS_LOCATION,
                        Ratings.RATING_CAT_SEES_AND_LISTENS, Ratings.RATING_OTHER),
                column(resolver.query(Uri.withAppendedPath(Ratings.DETAILS_URI, "com.example.spy"), null, null, null, null), Ratings.RATING_TYPE));
        // A category name after PERMISSIONS_URI returns permission rows. The third column (index
        // 2) starts with the short permission name, so it is "CAMERA" for
        // android.permission.CAMERA.
        Cursor permissions = resolver.query(Uri.withAppendedPath(Ratings.PERMISSIONS_URI, Ratings.RATING_CAT_SEES_AND_LISTENS), null, null, null, null);
        assertTrue(permissions.moveToFirst());
        assertTrue(permissions.getString(2).startsWith("CAMERA"));
        permissions.close();

        // An unknown package gives a null cursor rather than an empty one.
        assertNull(resolver.query(Uri.withAppendedPath(Ratings.DETAILS_URI, "com.example.absent"), null, null, null, null));
    }

    @Test
    public void ratingsAreRebuiltWhenAPackageIsAdded() {
        assertEquals("1", countsByRating().get(3));
        install("com.example.cam", "android.permission.RECORD_AUDIO", "android.permission.RECEIVE_SMS", "android.permission.ACCESS_COARSE_LOCATION");
        // Installing through the shadow alone does not update the provider; it needs the
        // ACTION_PACKAGE_ADDED broadcast, which idling the main looper delivers before the next
        // query.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.cam")));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("2", countsByRating().get(3));
    }
}
