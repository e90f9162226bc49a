/*
 * Explains banking protection and offers a button that opens the built-in browser activity; links
 * in the explanation show a banking toast instead of navigating anywhere.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.ui.toasts.FsmsToastBanking;

public class BankingProtectionActivity extends BaseFullScreenActivity
{
	private Button openBrowserButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final BankingProtectionActivity activity = this;

		setContentView(R.layout.activity_banking_protection);

		String bankingProtectionText = getString(R.string.dialog_banking_protection_text);
		TextView text = (TextView)findViewById(R.id.dialog_banking_protection_text);
		// Every link in the HTML text runs this callback, so any link shows the toast whatever its
		// target.
		UiHelper.setHtmlTextWithLinks(text, bankingProtectionText, new UiHelper.ITextViewLinkCallback()
		{
			@Override
			public void onLinkClicked(View v, URLSpan link)
			{
				new FsmsToastBanking(MobileSecurityApplication.getAppContext()).show(true);
			}
		});

		openBrowserButton = (Button) findViewById(R.id.banking_open_browser);
		openBrowserButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Context appContext = MobileSecurityApplication.getAppContext();
				// The browser is started with ACTION_MAIN and NEW_TASK from the application
				// context, and this screen stays open behind it.
				Intent browseIntent = new Intent(Intent.ACTION_MAIN);
				browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				browseIntent.setClass(appContext, BrowserActivity.class);
				activity.startActivity(browseIntent);
			}
		});
	}

	@Override
	protected final String createDialog(String tag)
	{
		return null;
	}

	@Override
	public void finish()
	{
		super.finish();
		// The transition override takes effect only when called right after finish; it slides this
		// screen down while the one below stays still.
		overridePendingTransition(R.anim.activity_do_not_move, R.anim.activity_slide_out_down);
	}
}
