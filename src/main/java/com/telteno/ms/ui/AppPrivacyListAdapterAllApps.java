/*
 * Feeds an expandable list whose groups are ratings and whose children are the apps with that
 * rating. The base adapter binds the group and child columns named in the constructor. This
 * subclass fetches each group's children and adds a rating badge to each group row.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.telteno.ms.R;
import com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract.Ratings;

/**
 * Rating groups with their apps: a group row per rating, its children from ALL_URI/rating.
 */
public class AppPrivacyListAdapterAllApps extends ApplicationPrivacyListAdapter {
    public AppPrivacyListAdapterAllApps(Context context) {
        // Group rows show the rating text in rating_text. Child rows show the app label in
        // app_label.
        super(context, new String[]{Ratings.RATING_VALUE_STRING}, new int[]{R.id.rating_text},
                new String[]{Ratings.APP_LABEL}, new int[]{R.id.app_label},
                R.layout.app_privacy_group_item, R.layout.app_privacy_child_item);
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // The integer rating of the group row becomes the last path segment. For example, rating 3
        // queries ALL_URI/3 with the app-rating columns.
        int rating = groupCursor.getInt(groupCursor.getColumnIndex(Ratings.RATING_VALUE));
        return context.getContentResolver().query(Uri.withAppendedPath(Ratings.ALL_URI, String.valueOf(rating)),
                Ratings.appRatingColumns, null, null, null);
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        // The base class binds the text first. Then the badge is chosen from the same RATING_VALUE
        // column.
        super.bindGroupView(view, context, cursor, isExpanded);
        setRatingBadge((ImageView) view.findViewById(R.id.rating_badge), cursor.getInt(cursor.getColumnIndex(Ratings.RATING_VALUE)));
    }
}
