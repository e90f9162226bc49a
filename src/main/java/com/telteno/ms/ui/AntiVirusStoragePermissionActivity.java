/*
 * Asks the user for storage access through a system document-tree picker, then reports the outcome
 * to whoever started the activity. On every resume it adds a dialog fragment under a fixed tag,
 * unless one is already attached. The dialog's grant button starts the picker from the host
 * activity with SAF_REQUEST. The picker's answer arrives in onActivityResult, which keeps the
 * granted tree permission, passes the result code through and finishes. Any dialog result other
 * than -1 ends the activity as canceled.
 */
package com.telteno.ms.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.ms.fsafe.R;
import com.telteno.ms.ui.dialogs.BaseDialog;

public class AntiVirusStoragePermissionActivity extends BaseFullScreenActivity 
		implements BaseDialog.DialogResultListener {
	
	/**
	 * Shared by the dialog's startActivityForResult call and the check in onActivityResult, so
	 * both must use the same value.
	 */
	private static final int     SAF_REQUEST        = 11;

	public AntiVirusStoragePermissionActivity() {
		super((byte) 0);
	}

	@Override
	protected final String createDialog(final String message) {
		return null;
	}

	@Override
	public final void onResumeFragments() {
		super.onResumeFragments();
		String tag = "dialog.storage.permission";    
		// The tag lookup stops a second copy of the dialog from being added each time the activity
		// resumes while the first one is still attached.
		if ( isFinishing()==false
				&& fragmentController.fragmentHost.fragmentManager.findFragmentByTag(tag) == null
				&& !isFinishing()) {          
			AntiVirusStoragePermissionDialog dialog = new AntiVirusStoragePermissionDialog();
			dialog.shown = true;
			dialog.show(fragmentController.fragmentHost.fragmentManager, tag);
		}
	}

	// ------------------------------------------------------------------------
	// Event handlers
	// ------------------------------------------------------------------------

	@Override
	public final void onDialogResult(final String tag, final int result, final Bundle args) {
		// A result of -1 leaves the activity open so the picker flow can go on; every other result
		// ends it as canceled.
		if(result != -1) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@SuppressLint("WrongConstant")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		if(requestCode == SAF_REQUEST && resultCode == RESULT_OK && resultData != null) {
			Uri uri = resultData.getData();
			// Only the read and write grant bits of the returned flags are kept, because
			// takePersistableUriPermission accepts just those; taking them keeps access to the
			// chosen tree after a restart.
			int flags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			this.getContentResolver().takePersistableUriPermission(uri, flags);
		}
		// The picker's result code is passed back unchanged on every path, including a mismatched
		// request code or missing data.
		setResult(resultCode);
		finish();
	}

	/**
	 * A static nested class, so the framework can rebuild the fragment without an enclosing
	 * activity instance.
	 */
	public static class AntiVirusStoragePermissionDialog extends BaseDialog implements View.OnClickListener {

		private Button grantButton;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// no-title style
			this.setStyle(1, 0);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(2131361849, container);
			TextView messageLabel = (TextView) rootView.findViewById(R.id.stdMessageText);
			messageLabel.setText(getString(2131690067, "F-Safe"));
			grantButton = (Button) rootView.findViewById(R.id.stdOkBtn);
			grantButton.setOnClickListener(this);
			return rootView;
		}

		@SuppressLint("InlinedApi")
		public void onClick(View v) {
			if (v.getId() == grantButton.getId()) {
				// try showing the SAF picker
				Intent safRequest = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				safRequest.putExtra("android.content.extra.SHOW_ADVANCED", true);
				safRequest.putExtra("android.intent.extra.client_intent", false);
				// Started through the activity rather than the fragment, so the answer reaches the
				// activity's onActivityResult with SAF_REQUEST.
				this.getActivity().startActivityForResult(safRequest, SAF_REQUEST);
			} else {
				this.dismissDialog(true);
			}
		}
	}
}
