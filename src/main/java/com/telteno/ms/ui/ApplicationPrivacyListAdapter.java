/*
 * Base for expandable privacy lists built on SimpleCursorTreeAdapter, with a shared helper that
 * styles a badge by rating.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;

public abstract class ApplicationPrivacyListAdapter extends SimpleCursorTreeAdapter
{
	protected final Context context;

	public ApplicationPrivacyListAdapter(Context context, String[] groupFrom, int[] groupTo, String[] childFrom, int[] childTo, int groupLayout, int childLayout)
	{
		// Starts without a cursor; one layout serves for both collapsed and expanded groups, and
		// one for every child, the last included.
		super(context, null, groupLayout, groupLayout, groupFrom, groupTo, childLayout, childLayout, childFrom, childTo);
		this.context = context;
	}

	public static void setRatingBadge(ImageView badgeView, int rating)
	{
		// Ratings 1 to 3 each pick a background and tint and end visible; any other value, 0 or
		// negative included, hides the badge.
		switch (rating)
		{
			case 1:
				badgeView.setBackgroundResource(2131165439);
				// mutate gives this view its own drawable state, so the tint does not spread to
				// other users of the same resource.
				badgeView.getBackground().mutate().setColorFilter(0xFFFFAB00, PorterDuff.Mode.MULTIPLY); // Orange
				break;

			case 2:
				badgeView.setBackgroundResource(2131165440);
				badgeView.getBackground().mutate().setColorFilter(0xFFFC7B09, PorterDuff.Mode.MULTIPLY);
				break;

			case 3:
				badgeView.setBackgroundResource(2131165441);
				badgeView.getBackground().mutate().setColorFilter(0xFFFB3636, PorterDuff.Mode.MULTIPLY); // Red
				break;

			default:
				// Unrecognized rating, hide the icon.
				badgeView.setVisibility(View.GONE);
				return;
		}

		badgeView.setVisibility(View.VISIBLE);
	}
}
