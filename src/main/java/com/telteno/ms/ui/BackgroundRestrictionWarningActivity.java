/*
 * Warns about background restriction on API 28 and later, picking the restricted wording when the
 * ActivityManager reports the app as restricted. Both buttons post a message to this activity's
 * Handler, and handleMessage does the work. One button first opens the app's system details page.
 * Either way the task is then removed, the shared locale receiver unregistered and the process
 * ended.
 */
package com.telteno.ms.ui;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.TrackableActivity;

import app.core.AppNotifier;
import app.core.LearnMoreConfig;

@TargetApi(28)
public class BackgroundRestrictionWarningActivity extends TrackableActivity implements Handler.Callback
{
	private MobileSecurityApplication app;
	private Handler handler;
	/**
	 * Message codes posted by the two buttons and matched in handleMessage.
	 */
	private final int exitWhat = 1;
	private final int openSettingsWhat = 2;

	@Override
	public void onCreate(android.os.Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final BackgroundRestrictionWarningActivity activity = this;

		setContentView(R.layout.activity_background_restriction_warning);

		UiHelper.lockOrientationForSmallScreen(this);

		app = (MobileSecurityApplication) getApplication();

		handler = new Handler(this);


		android.widget.TextView descriptionLabel = (android.widget.TextView)findViewById(R.id.description);
		// Below API 28 the plain wording is used without asking the system.
		if (Build.VERSION.SDK_INT >= 28)
		{
			ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
			if (LearnMoreConfig.isBackgroundRestricted(activityManager))
			{
				descriptionLabel.setText(getString(R.string.description_background_restriction_warning_restricted, "Guardly"));
			}
			else
			{
				descriptionLabel.setText(getString(R.string.description_background_restriction_warning, "Guardly"));
			}
		}
		else
		{
			descriptionLabel.setText(getString(R.string.description_background_restriction_warning, "Guardly"));
		}

		android.widget.Button openSettingsButton = (android.widget.Button)findViewById(R.id.open_settings);
		openSettingsButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(android.view.View v)
			{
				handler.sendEmptyMessage(openSettingsWhat);
			}
		});
		android.widget.Button exitButton = (android.widget.Button)findViewById(R.id.exit_f_safe);
		exitButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(android.view.View v)
			{
				handler.sendEmptyMessage(exitWhat);
			}
		});
		new AppNotifier(app).notificationManager.cancel(-52);
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case openSettingsWhat:
			{
				Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
				// NEW_TASK lets the settings screen start on its own, since this activity's task
				// is removed right after.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(android.net.Uri.fromParts("package", getPackageName(), null));
				startActivity(intent);
				finishAndRemoveTask();
				Context context = app;
				// The receiver is unregistered and the static field cleared before the process
				// ends; an exception, for example when it was not registered, is swallowed and
				// leaves the field set.
				if (MobileSecurityApplication.localeReceiver != null)
				{
					try
					{
						context.unregisterReceiver(MobileSecurityApplication.localeReceiver);
						MobileSecurityApplication.localeReceiver = null;
					}
					catch (Exception e)
					{
					}
				}
				// System.exit ends the whole process, so the return that follows is not reached.
				System.exit(0);
				return true;
			}
			case exitWhat:
			{
				finishAndRemoveTask();
				Context context = app;
				if (MobileSecurityApplication.localeReceiver != null)
				{
					try
					{
						context.unregisterReceiver(MobileSecurityApplication.localeReceiver);
						MobileSecurityApplication.localeReceiver = null;
					}
					catch (Exception e)
					{
					}
				}
				System.exit(0);
				return true;
			}
		}
		// Any other message code is left unhandled.
		return false;
	}

	public BackgroundRestrictionWarningActivity()
	{
	}
}
