/*
 * Shows installed apps grouped by privacy rating in an expandable list that keeps at most one
 * group open. onCreate wires the list listeners and picks the group to open, from the launching
 * intent or else from saved state. It then starts an asynchronous query of the ratings provider,
 * and QueryHandler hands the resulting cursor to the adapter and expands the chosen group. A
 * content observer re-runs the same query whenever the ratings URI reports a change. A local
 * broadcast receiver, active only between onResume and onPause, closes the screen once remote
 * settings changed something.
 */
package com.telteno.ms.ui;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ExpandableListView;

import com.telteno.ms.R;
import com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.lang.ref.WeakReference;

import app.core.LocalBroadcastHelper;

public class AppPrivacyRatingActivity extends BaseFullScreenActivity
{
	private final String openedGroupKey = "privacy_settings_opened_group";
	ApplicationPrivacyListAdapter adapter;
	private View rootView;
	private ExpandableListView listView;

	private QueryHandler queryHandler;
	private AppPrivacyContentObserver contentObserver;
	/**
	 * Position of the expanded group, or -1 when none is open; shared by the list listeners, the
	 * saved state and onQueryComplete.
	 */
	private int openedGroup = -1;
	/**
	 * Set just before the list collapses the previous group itself, so the collapse listener can
	 * tell that collapse from one the user made.
	 */
	private boolean collapsingPrevious;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final AppPrivacyRatingActivity activity = this;
		setContentView(R.layout.activity_app_privacy_rating);

		rootView = findViewById(R.id.rootLayout);
		rootView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UiHelper.showQuickTips(activity, 6, null);
			}
		});
		rootView.post(new UiHelper.TouchResizer(rootView));

		listView = (ExpandableListView) findViewById(R.id.ExpandableList);
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
		{
			@Override
			public void onGroupExpand(int groupPosition)
			{
				// Expanding the group already recorded, as onQueryComplete does when restoring it,
				// changes nothing.
				if (openedGroup == groupPosition)
					return;

				if (openedGroup != -1)
				{
					collapsingPrevious = true;
					listView.collapseGroup(openedGroup);
				}
				openedGroup = groupPosition;
			}
		});
		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
		{
			@Override
			public void onGroupCollapse(int groupPosition)
			{
				// A user collapse clears the open group, while a collapse started from
				// onGroupExpand keeps the new position; the flag is cleared either way.
				if (!collapsingPrevious)
					openedGroup = -1;
				collapsingPrevious = false;
			}
		});

		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
			{
				// Only allow expanding the group if there are children.
				return adapter.getChildrenCount(groupPosition) == 0;
			}
		});

		if (getIntent().hasExtra("extra_rating_group_to_open"))
		{
			// The group ID is the rating for the group. Because the groups are shown in reverse order, those
			// indices have to be flipped.
			openedGroup = getIntent().getIntExtra("extra_rating_group_to_open", -1);
			getIntent().removeExtra("extra_rating_group_to_open");
			// With the flip, rating 3 maps to group 0, rating 2 to group 1 and rating 1 to group
			// 2; -1 and 0 are kept as they are.
			if (openedGroup != -1 && openedGroup != 0)
				openedGroup = 3 - openedGroup;
		}
		else if (savedInstanceState != null) openedGroup = savedInstanceState.getInt(openedGroupKey, -1);

		adapter = new AppPrivacyListAdapterAllApps(this);
		listView.setAdapter(adapter);

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				Cursor cursor = adapter.getChild(groupPosition, childPosition);
				// getChild returns the group's child cursor, so it is moved to the clicked row
				// before the package name is read.
				cursor.moveToPosition(childPosition);
				String packageName = cursor.getString(cursor.getColumnIndex("column_package_name"));
				// The app's own entry opens a web page instead of the details screen.
				if (getPackageName().equals(packageName))
				{
					UiHelper.openUrl(activity, "https://mobile.example/permissions");
				}
				else
				{
					Intent detailsIntent = new Intent(activity, AppPrivacyDetailsActivity.class);
					detailsIntent.putExtra("extra_details_package_name", packageName);
					detailsIntent.putExtra("extra_details_application_name", cursor.getString(cursor.getColumnIndex("column_application_name")));
					detailsIntent.putExtra("extra_details_application_rating", cursor.getInt(cursor.getColumnIndex("column_rating")));
					startActivity(detailsIntent);
				}
				return false;
			}
		});

		queryHandler = new QueryHandler(MobileSecurityApplication.getAppContext(), this);
		// Runs the ratings query off the main thread with token 0 and no cookie; the result
		// arrives in QueryHandler.onQueryComplete.
		queryHandler.startQuery(0, null, AppPrivacyContentProviderContract.Ratings.ALL_URI, AppPrivacyContentProviderContract.Ratings.ratingWithStringColumns, null, null, null);

		contentObserver = new AppPrivacyContentObserver(new Handler());
		// notifyForDescendants is false, so only changes reported for this exact URI trigger a
		// reload.
		getContentResolver().registerContentObserver(AppPrivacyContentProviderContract.Ratings.ALL_URI, false, contentObserver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putInt(openedGroupKey, openedGroup);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected final String createDialog(String tag)
	{
		return null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		IntentFilter filter = new IntentFilter("rss.bc_remote_settings_handled");
		LocalBroadcastHelper.getInstance(MobileSecurityApplication.getAppContext()).registerReceiver(settingsReceiver, filter);
	}

	@Override
	public void onPause()
	{
		LocalBroadcastHelper.getInstance(MobileSecurityApplication.getAppContext()).unregisterReceiver(settingsReceiver);
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		getContentResolver().unregisterContentObserver(contentObserver);
		// After this, a query still in flight finds no activity and closes its cursor instead of
		// binding it.
		queryHandler.activityRef.clear();
		if (adapter != null)
		{
			// Passing null makes the adapter let go of its current group cursor before the
			// reference is dropped.
			adapter.changeCursor(null);
			adapter = null;
		}
		super.onDestroy();
	}

	private final BroadcastReceiver settingsReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Acts only on the remote-settings broadcast, and finishes only when its extras report
			// that changes happened; a broadcast without extras is ignored.
			if (intent != null && intent.getAction().equals("rss.bc_remote_settings_handled"))
			{
				Bundle extras = intent.getExtras();
				if (extras != null)
				{
					boolean changesHappened = extras.getBoolean("rss.bc_extra_changes_happened", false);
					if (changesHappened)
						finish(); // Exit to main UI
				}
			}
		}
	};

	/**
	 * Static and holding the activity through a WeakReference, so a pending query does not keep a
	 * destroyed activity reachable.
	 */
	final static class QueryHandler extends AsyncQueryHandler
	{
		final WeakReference<AppPrivacyRatingActivity> activityRef;

		public QueryHandler(Context context, AppPrivacyRatingActivity activity)
		{
			super(context.getContentResolver());
			this.activityRef = new WeakReference<AppPrivacyRatingActivity>(activity);
		}

		@Override
		protected final void onQueryComplete(int token, Object cookie, Cursor cursor)
		{
			if (cursor == null)
				return;

			final AppPrivacyRatingActivity activity = activityRef.get();
			// Results that arrive after the activity is gone or finishing are closed here rather
			// than handed to the adapter.
			if (activity == null || activity.isFinishing())
			{
				cursor.close();
				return;
			}

			activity.adapter.setGroupCursor(cursor);
			activity.adapter.notifyDataSetChanged();

			// Restore open group.
			int openedGroup = activity.openedGroup;
			// The list is empty until the first result, so the group chosen in onCreate can only
			// be expanded now; expanding fires onGroupExpand, which returns early because the
			// position is already recorded.
			if (openedGroup != -1 && !activity.listView.isGroupExpanded(openedGroup))
			{
				if (openedGroup != -1)
					activity.listView.expandGroup(openedGroup);
			}
		}
	}

	final class AppPrivacyContentObserver extends ContentObserver
	{
		private AppPrivacyRatingActivity activity;

		public AppPrivacyContentObserver(Handler handler)
		{
			super(handler);
			this.activity = AppPrivacyRatingActivity.this;
		}

		@Override
		public final boolean deliverSelfNotifications()
		{
			// Notifications flagged as self changes are not delivered to this observer.
			return false;
		}

		@Override
		/**
		 * Refresh the data.
		 */
		public final void onChange(boolean selfChange)
		{
			// Each change re-runs the full query through the same handler, and the new cursor then
			// replaces the adapter's group cursor.
			activity.queryHandler.startQuery(0, null, AppPrivacyContentProviderContract.Ratings.ALL_URI, AppPrivacyContentProviderContract.Ratings.ratingWithStringColumns, null, null, null);
		}
	}
}
