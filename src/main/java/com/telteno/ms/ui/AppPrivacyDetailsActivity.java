/*
 * Builds a plain-text list of one app's permission categories and their permissions. The package
 * name from the launching intent selects the category rows. Each category's key then selects that
 * category's permission rows. The text lands in one TextView in a single pass. The lookups run
 * during onCreate, before the screen is first drawn.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract.Ratings;

/**
 * One app's privacy details: its permission categories, each with the permissions in it.
 */
public class AppPrivacyDetailsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_privacy_details);
        String packageName = getIntent().getStringExtra("extra_details_package_name");
        ((TextView) findViewById(R.id.app_name)).setText(getIntent().getStringExtra("extra_details_application_name"));
        // A missing rating extra falls back to 0 before the badge is chosen.
        ApplicationPrivacyListAdapter.setRatingBadge((android.widget.ImageView) findViewById(R.id.rating_badge),
                getIntent().getIntExtra("extra_details_application_rating", 0));

        StringBuilder text = new StringBuilder();
        // Columns are read by position, so this relies on the provider's order: column 1 holds the
        // key that selects the category's permissions, and column 2 holds the label shown.
        Cursor categories = getContentResolver().query(Uri.withAppendedPath(Ratings.DETAILS_URI, packageName), null, null, null, null);
        if (categories != null) {
            // Each category queries the provider again. For example, a category labelled Location
            // with two permissions adds "Location\n", then two lines each indented by two spaces.
            while (categories.moveToNext()) {
                text.append(categories.getString(2)).append('\n');
                Cursor permissions = getContentResolver().query(Uri.withAppendedPath(Ratings.PERMISSIONS_URI, categories.getString(1)), null, null, null, null);
                if (permissions != null) {
                    while (permissions.moveToNext()) {
                        text.append("  ").append(permissions.getString(2)).append('\n');
                    }
                    permissions.close();
                }
            }
            // A null category cursor skips the loop, so the details view is set to empty text.
            categories.close();
        }
        ((TextView) findViewById(R.id.details)).setText(text);
    }
}
