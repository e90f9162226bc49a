/*
 * Shows a message screen for one permission category. The button asks for that category's missing
 * permissions, and the answer closes the screen. The result depends only on a fresh check of the
 * category, not on the grant results.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.engine.RuntimePermissionCategory;

/**
 * Explains and asks the missing permissions of the category given by its ordinal in
 * "permission_query_category"; returns RESULT_OK once none is missing.
 */
public class RuntimePermissionsActivity extends Activity implements View.OnClickListener {
    private RuntimePermissionCategory category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra defaults to 0, the first category. An ordinal outside the enum's range throws
        // when the array is indexed.
        category = RuntimePermissionCategory.values()[getIntent().getIntExtra("permission_query_category", 0)];
        setContentView(R.layout.activity_message);
        ((TextView) findViewById(R.id.message_title)).setText(R.string.permissions_title);
        ((TextView) findViewById(R.id.message_text)).setText(getString(R.string.permissions_text, getString(R.string.app_name)));
        TextView button = (TextView) findViewById(R.id.message_button);
        button.setText(R.string.permissions_allow);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String[] missing = category.getMissingPermissions(this);
        // If nothing is missing by the time of the tap, the screen closes at once without showing
        // the system prompt.
        if (missing.length == 0) {
            done();
        } else {
            // Request code 1 is never checked in the callback.
            requestPermissions(missing, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and grant results are ignored because done() checks the category again.
        done();
    }

    private void done() {
        // A partial grant still leaves permissions missing, so it returns RESULT_CANCELED.
        setResult(category.hasMissingPermissions(this) ? RESULT_CANCELED : RESULT_OK);
        finish();
    }
}
