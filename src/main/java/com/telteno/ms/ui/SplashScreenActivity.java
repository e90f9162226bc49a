/*
 * Reuses the generic message layout and checks EULA acceptance first, then starts
 * UpdateHelperActivity for a result and inspects the refreshed service state. A defined state
 * hands over to MainActivity. An undefined one swaps in the failure text and reveals the retry
 * button, whose click hides it again and repeats the same request.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

/**
 * Setup screen of a device with no subscription information yet. A new user first accepts the
 * EULA; then the information is fetched through UpdateHelperActivity and MainActivity's setup
 * check goes on from there.
 */
public class SplashScreenActivity extends Activity implements View.OnClickListener {
    /**
     * onActivityResult matches this request code and ignores results that come back with any other
     * code.
     */
    private static final int REQUEST_UPDATE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        ((TextView) findViewById(R.id.message_title)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.message_text)).setText(R.string.splash_text);
        TextView button = (TextView) findViewById(R.id.message_button);
        button.setText(R.string.splash_retry);
        // The retry button stays hidden until a fetch has failed.
        button.setVisibility(View.GONE);
        button.setOnClickListener(this);
        if (!ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED)) {
            // Without the initial EULA the splash closes and EulaActivity takes over, so setup is
            // not started on this pass.
            startActivity(new Intent(this, EulaActivity.class));
            finish();
        } else if (savedInstanceState == null) {
            // Skipped when the activity is restored from saved state, since the request made
            // before recreation still delivers its result to onActivityResult.
            startSetup();
        }
    }

    private void startSetup() {
        Intent intent = new Intent(this, UpdateHelperActivity.class);
        intent.putExtra("updatehelper.subscription_force_fullscreen", true);
        startActivityForResult(intent, REQUEST_UPDATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_UPDATE) {
            return;
        }
        FsmsUpdateInformation info = FsmsUpdateInformation.getInstance(this);
        // Reloads the stored information so the check below sees what the update fetched; the
        // resultCode itself is not consulted.
        info.refresh();
        if (info.getServiceState() != ServiceState.Undefined) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            ((TextView) findViewById(R.id.message_text)).setText(R.string.splash_failed);
            findViewById(R.id.message_button).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        view.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.message_text)).setText(R.string.splash_text);
        startSetup();
    }
}
