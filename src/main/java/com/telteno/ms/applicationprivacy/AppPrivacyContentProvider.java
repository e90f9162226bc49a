/*
 * Serves read-only cursors that describe how privacy-sensitive the installed apps are, built from
 * ApplicationPrivacyContentProviderUtility. All app ratings are computed once and cached in
 * ratingResult. A package broadcast receiver marks that cache dirty and notifies the ratings URIs,
 * and the next query rebuilds it. Queries match five URI patterns: per-rating counts, labelled
 * counts, the apps with one rating, the permission categories of one package, and the permissions
 * in one category. The permissions query reads the package stored by the most recent details
 * query, so a details query must come first.
 */
package com.telteno.ms.applicationprivacy;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppPrivacyContentProvider extends ContentProvider {

    /**
     * Match codes: 1 for rating counts, 2 for labelled counts, 3 for the apps with the rating
     * given in the numeric segment after "all", 4 for the categories of the package named after
     * "details", and 5 for the permissions of the category named after "permissions".
     */
    private static final UriMatcher URI_MATCHER;
    private OnPackagesModifiedReceiver packagesReceiver;
    /**
     * Written only while holding lock. query() clears it and drops the cached ratings in the same
     * locked step, so a package change that arrives during a rebuild marks the cache dirty again
     * for the next query.
     */
    private volatile boolean dirty = false;
    private final Object lock = new Object();

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.telteno.ms.fsafe.ms.applicationprivacy.applicationprivacyprovider", "ratings", 1);
        URI_MATCHER.addURI("com.telteno.ms.fsafe.ms.applicationprivacy.applicationprivacyprovider", "all", 2);
        URI_MATCHER.addURI("com.telteno.ms.fsafe.ms.applicationprivacy.applicationprivacyprovider", "all/#", 3);
        URI_MATCHER.addURI("com.telteno.ms.fsafe.ms.applicationprivacy.applicationprivacyprovider", "details/*", 4);
        URI_MATCHER.addURI("com.telteno.ms.fsafe.ms.applicationprivacy.applicationprivacyprovider", "permissions/*", 5);
    }

    @Override
    public boolean onCreate() {
        packagesReceiver = this.new OnPackagesModifiedReceiver();

        IntentFilter filter = new IntentFilter();
        // Package broadcasts carry a package: data URI, so the filter must declare that scheme or
        // none of these actions would match.
        filter.addDataScheme("package");
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        getContext().registerReceiver(packagesReceiver, filter);

        return true;
    }

    @Override
    public String getType(Uri uri) {
        // URIs that match no pattern get a null type.
        switch (URI_MATCHER.match(uri)) {
            case 1:
                return "vnd.android.cursor.ratings/com.telteno.ms.applicationprivacy.ratings";
            case 2:
                return "vnd.android.cursor.dir/com.telteno.ms.applicationprivacy";
            case 3:
                return "vnd.android.cursor.group/com.telteno.ms.applicationprivacy";
            case 4:
                return "vnd.android.cursor.item.group/com.telteno.ms.applicationprivacy";
            case 5:
                return "vnd.android.cursor.item.permissions/com.telteno.ms.applicationprivacy";
        }
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only: insert returns null, and delete and update report zero rows
        // changed.
        return null;
    }

    @SuppressWarnings("ucd")
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        synchronized(this) {

            synchronized(lock) {
                if (dirty) {
                    dirty = false;
                    ratingResult = null;
                }
            }

            // A rebuild scans every installed package, so it happens only on the first query or
            // after the receiver has flagged a change.
            if (ratingResult == null) {
                ratingResult = ApplicationPrivacyContentProviderUtility.queryAllRatings();
            }

            final List<String> params = uri.getPathSegments();

            Cursor result = null;

            switch (URI_MATCHER.match(uri)) {

            case 1: {
                MatrixCursor ratings = new MatrixCursor(AppPrivacyContentProviderContract.Ratings.ratingColumns);
                // Each row's _id equals the rating, so the second column is the number of apps
                // with 0, 1, 2 or 3 sensitive permission categories.
                ratings.addRow(new Integer[] { 0, ratingResult.countsByRating[0] });
                ratings.addRow(new Integer[] { 1, ratingResult.countsByRating[1] });
                ratings.addRow(new Integer[] { 2, ratingResult.countsByRating[2] });
                ratings.addRow(new Integer[] { 3, ratingResult.countsByRating[3] });
                result = ratings;
                break;
            }
            case 2: {
                MatrixCursor appRatings = new MatrixCursor(AppPrivacyContentProviderContract.Ratings.ratingWithStringColumns);
                result = appRatings;

                Resources r = MobileSecurityApplication.getAppContext().getResources();

                // Rows run from most to least sensitive: _id 0 holds rating 3 with its count
                // formatted into a string resource, down to _id 3, which holds rating 0.
                appRatings.addRow(new Object[] {
                        0,
                        3,
                        r.getString(2131689585
                                , ratingResult.countsByRating[3])
                });

                appRatings.addRow(new Object[] {
                        1,
                        2,
                        r.getString(2131689589
                                , ratingResult.countsByRating[2])
                });

                appRatings.addRow(new Object[] {
                        2,
                        1,
                        r.getString(2131689587
                                , ratingResult.countsByRating[1])
                });

                appRatings.addRow(new Object[] {
                        3,
                        0,
                        r.getString(2131689590
                                , ratingResult.countsByRating[0])
                });
                break;
            }

            case 3:
                // For a URI ending in all/2 the segments are [all, 2], so index 1 gives rating 2.
                result = queryAppsByRating(Integer.parseInt(params.get(1)));
                break;
            case 4:
                result = queryPermissionTypes(params.get(1));
                break;
            case 5:
                result = queryPermissionsByCategory(params.get(1));
                break;
            }

            if (result != null) {
                // Registering this URI lets the cursor's observers be told when notifyChange is
                // called for it.
                result.setNotificationUri(getContext().getContentResolver(), uri);
            }

            return result;
        }
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    private ApplicationPrivacyContentProviderUtility.AppPermissionsResult perms;
    private ApplicationPrivacyContentProviderUtility.RatingQueryResult ratingResult;

    /**
     * Returns the cached apps whose rating equals the argument, sorted by label without regard to
     * case; a rating outside 0 to 3 yields an empty cursor.
     */
    private Cursor queryAppsByRating(int rating) {

        ArrayList<ApplicationPrivacyContentProviderUtility.AppRatingResult> filter = new ArrayList<ApplicationPrivacyContentProviderUtility.AppRatingResult>();

        for (ApplicationPrivacyContentProviderUtility.AppRatingResult app : ratingResult.apps) {
            if (app.rating == rating) {
                filter.add(app);
            }
        }

        Collections.sort(filter, new Comparator() {
            @SuppressLint("DefaultLocale")
            @Override
            public int compare(Object lhs, Object rhs) {
                ApplicationPrivacyContentProviderUtility.AppRatingResult left = (ApplicationPrivacyContentProviderUtility.AppRatingResult) lhs;
                ApplicationPrivacyContentProviderUtility.AppRatingResult right = (ApplicationPrivacyContentProviderUtility.AppRatingResult) rhs;
                // Lowercasing uses the default locale, which the lint suppression accepts.
                return left.label.toLowerCase().compareTo(right.label.toLowerCase());
            }
        });

        MatrixCursor result = new MatrixCursor(AppPrivacyContentProviderContract.Ratings.appRatingColumns);

        for (ApplicationPrivacyContentProviderUtility.AppRatingResult app : filter) {
            // Values follow the order of appRatingColumns.
            result.addRow(new Object[] { app.id, app.packageName, app.label, app.rating,
                    app.permissionCount });
        }

        return result;
    }

    private Cursor queryPermissionTypes(String packageName) {

        // Kept in the perms field so that a following permissions query can list the individual
        // permissions of this same package.
        perms = ApplicationPrivacyContentProviderUtility.getAppPermissions(packageName);

        if (perms == null) {
            // For an unknown package getAppPermissions returns null, and no cursor is returned.
            return null;
        }

        MatrixCursor result = new MatrixCursor(AppPrivacyContentProviderContract.Ratings.ratingTypeColumns);
        // Only non-empty categories get a row, and ids stay consecutive: an app with only location
        // and other permissions gets rows 0 and 1.
        int count = 0;
        Resources resources = null;

        resources = MobileSecurityApplication.getAppContext().getResources();

        if (perms.smsPermissions.size() > 0) {
            result.addRow(new Object[] { count++, AppPrivacyContentProviderContract.Ratings.RATING_CAT_READS_MESSAGES,
                    resources.getText(2131689582) });
        }

        if (perms.locationPermissions.size() > 0) {
            result.addRow(new Object[] { count++,
                    AppPrivacyContentProviderContract.Ratings.RATING_CAT_KNOWS_LOCATION,
                    resources.getText(2131689579) });
        }

        if (perms.mediaPermissions.size() > 0) {
            result.addRow(new Object[] { count++,
                    AppPrivacyContentProviderContract.Ratings.RATING_CAT_SEES_AND_LISTENS,
                    resources.getText(2131689583) });
        }

        if (perms.otherPermissions.size() > 0) {
            result.addRow(new Object[] { count, AppPrivacyContentProviderContract.Ratings.RATING_OTHER,
                    resources.getText(2131689580) });
        }

        return result;
    }

    private Cursor queryPermissionsByCategory(String category) {

        // Null when no details query has run yet, or when the last one named an unknown package.
        if (perms == null) {
            return null;
        }

        MatrixCursor result = new MatrixCursor(AppPrivacyContentProviderContract.Ratings.ratingTypeDetailColumns);
        List<String> current = null;
        int count = 0;

        if (category.equals(AppPrivacyContentProviderContract.Ratings.RATING_CAT_READS_MESSAGES)) {
            current = perms.smsPermissions;
        } else if (category
                .equals(AppPrivacyContentProviderContract.Ratings.RATING_CAT_KNOWS_LOCATION)) {
            current = perms.locationPermissions;
        } else if (category
                .equals(AppPrivacyContentProviderContract.Ratings.RATING_CAT_SEES_AND_LISTENS)) {
            current = perms.mediaPermissions;
        } else if (category.equals(AppPrivacyContentProviderContract.Ratings.RATING_OTHER)) {
            current = perms.otherPermissions;
        }

        // A category matching none of the four constants leaves current null and yields a cursor
        // with columns but no rows.
        if (current != null) {
            PackageManager pm = getContext().getPackageManager();
            for (String permission : current) {
                String[] lad = getPermissionLabelAndDescription(pm, permission);
                result.addRow(new Object[] { count++, category, lad[0], lad[1] });
            }
        }

        return result;
    }

    private String[] getPermissionLabelAndDescription(PackageManager pm, String permission) {
        String description = null;
        PermissionInfo pi = null;
        String label = null;

        // Any failure is swallowed, including an unknown permission or a null label or description
        // whose toString() throws; a label loaded before the failure is kept.
        try {
            pi = pm.getPermissionInfo(permission, 0);
            label = pi.loadLabel(pm).toString();
            description = pi.loadDescription(pm).toString();
        } catch (Exception e) {
            // Unknown permission or no description available
        }

        if (description == null) {
            // Fallback description from a string resource, used when none could be loaded.
            description = getContext().getResources().getString(2131689581);
        }

        String ppp = permission;
        if (permission.startsWith("android.permission.")) {
            ppp = permission.substring("android.permission.".length());
        }

        // The name has its platform prefix stripped, and the loaded label is appended only when it
        // adds something. "android.permission.CAMERA" with label "camera" gives "CAMERA", since
        // the two match ignoring case, while a label "take photos" gives "CAMERA - take photos".
        // Permissions outside the platform prefix keep their full name.
        if (label == null || label.length() <= 0 || label.equalsIgnoreCase(ppp)) {
            label = ppp;
        } else {
            label = ppp + " - " + label;
        }

        return new String[] { label, description };
    }

    /**
     * Reacts to package installs, changes and removals by invalidating the cached ratings and
     * notifying observers of ALL_URI and RATINGS_URI.
     */
    final class OnPackagesModifiedReceiver extends BroadcastReceiver {
        private AppPrivacyContentProvider provider = AppPrivacyContentProvider.this;

        @Override
        public final void onReceive(Context context, Intent intent) {

            synchronized(provider.lock) {
                // Marked dirty before anything else, so the next query rebuilds the cache even
                // when the package name turns out to be missing.
                provider.dirty = true;
            }

            final String packageName = intent.getData().getSchemeSpecificPart();

            if (packageName == null) {
                return;
            }

            if (!Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                // For an added or changed package, only that package is rated again through
                // queryRatings, which also sends its tracking event; removed packages skip this
                // step.
                ApplicationPrivacyContentProviderUtility.queryRatings(packageName);
            }

            provider.getContext().getContentResolver()
                    .notifyChange(AppPrivacyContentProviderContract.Ratings.ALL_URI, null);
            provider.getContext().getContentResolver()
                    .notifyChange(AppPrivacyContentProviderContract.Ratings.RATINGS_URI, null);
        }
    }

}
