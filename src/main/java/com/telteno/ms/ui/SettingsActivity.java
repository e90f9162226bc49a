package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.telteno.ms.R;

/**
 * The app's settings screen: opens the anti-virus settings and the account screen (log out);
 * "do_uninstall" asks it to offer uninstalling the app.
 */
public class SettingsActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.settings_anti_virus).setOnClickListener(this);
        findViewById(R.id.settings_account).setOnClickListener(this);
        if (getIntent().getBooleanExtra("do_uninstall", false)) {
            startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + getPackageName())));
        }
    }

    @Override
    public void onClick(View view) {
        startActivity(new Intent(this, view.getId() == R.id.settings_anti_virus
                ? AntiVirusSettingsActivity.class : AccountDetailsActivity.class));
    }
}
