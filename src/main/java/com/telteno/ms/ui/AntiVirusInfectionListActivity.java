/*
 * Lists the most recent infected files from the scan content provider and lets the user delete
 * them all at once or one at a time through a details dialog. onCreate registers a ScanListener
 * with the antivirus scan connection and starts a CursorLoader. onLoadFinished fills the adapter,
 * or closes the screen when no rows come back. Deletions go through
 * ScanServiceConnection.reportInfected, and the listener's callbacks set the scanRunning,
 * scanFinished and scanFailed flags that decide which toast, if any, follows. A storage-permission
 * activity may be launched from a scan event; when it returns OK, onActivityResult retries the
 * last bulk selection.
 */
package com.telteno.ms.ui;

import com.telteno.ms.R;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.telteno.antivirus.InfectedFile;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.RateAndReviewRequestManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.InfectionDetailsDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.AppNotifier;
import app.core.Listener;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.ScanListener;
import app.core.ScanServiceConnection;

public class AntiVirusInfectionListActivity extends BaseFullScreenActivity implements View.OnClickListener, 
                BaseDialog.DialogResultListener, AdapterView.OnItemClickListener, Listener, 
                LoaderManager.LoaderCallbacks{

    private Button deleteButton;
    private InfectionListAdapter adapter;
    /**
     * File whose details dialog is open. It is saved across recreation and set back to null after
     * a single-file delete.
     */
    private InfectedFile detailItem;
    boolean scanRunning = false;
    boolean scanFinished = false;
    boolean scanFailed = false;
    boolean deleteSucceeded = false;
    boolean toastShown;
    /**
     * True when the delete came from the details dialog and false when it came from the bulk
     * button. onScanComplete shows the "no data" toast only when this is false and nothing was
     * deleted.
     */
    boolean deleteRequested;
    /**
     * Stops step-4 scan events from launching the permission activity again until onActivityResult
     * clears the flag.
     */
    private boolean storagePermissionRequested;
    /**
     * The last bulk list sent for deletion, kept so it can be sent again after storage permission
     * is granted. Single-file deletes never set it.
     */
    private List<InfectedFile> selectedFiles;

    @Override
    public final void onSettingChanged(Object key) {

        // Either scan key changing closes the screen. The notification with id -5 is cancelled
        // first, so it does not outlive the list.
        ApplicationSettings.Key k = (ApplicationSettings.Key) key;

        if (k == ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION
                || k == ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED) {

            new AppNotifier(MobileSecurityApplication.getAppContext()).notificationManager.cancel(-5);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.antivirus_infections);

        deleteButton = (Button) findViewById(R.id.delete_button_id);
        deleteButton.setOnClickListener(this);
        deleteButton.setEnabled(false);

        adapter = new InfectionListAdapter(MobileSecurityApplication.getAppContext());
        ListView listView = (ListView) findViewById(R.id.list_view_id);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(findViewById(R.id.list_view_empty));

        // Restoring toastShown keeps a recreated screen from showing the same toast twice.
        if (savedInstanceState != null) {

            detailItem = savedInstanceState.getParcelable("avila.detail_item_infection");
            toastShown = savedInstanceState.getBoolean("avila.toast_shown_already", false);
        }
        
        // Registration passes true and onDestroy passes false for the same listener. With no
        // connection, no scan events reach this screen.
        ScanServiceConnection connection = ProtectionManager.getInstance().antiVirus;
        
        if(connection != null)
            connection.scanItem(listener, true);

        // Loader id 0 with this as callbacks, so results arrive in onLoadFinished.
        getLoaderManager().initLoader( 0, null, this );
    }

    @Override
    public void onResume() {

        super.onResume();
        // The feature may have been turned off while this screen was hidden, so the screen closes
        // before it registers anything.
        if (!ProtectionFeature.ANTI_VIRUS.isEnabled(getApplicationContext())) {
            finish();
            return;
        }

        ApplicationSettings.getInstance().addListener(this);
        
        // A progress dialog left current from a delete is dismissed unless scanFinished is set. In
        // that case the button stays disabled; otherwise it follows whether the list has entries.
        if (DELETING_DIALOG.equals(currentDialog)) {

            if (!scanFinished) {

                dismissDialog();
                deleteButton.setEnabled(adapter.getCount() > 0);

            } else {
                deleteButton.setEnabled(false);
            }

        } else {
            deleteButton.setEnabled(adapter.getCount() > 0);
        }
    }

    // confirm back exit
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back with entries still listed asks for confirmation and consumes the key by returning
        // true. An empty list leaves normally.
        if (keyCode == KeyEvent.KEYCODE_BACK && adapter.getCount() > 0) {

            showDialog(LEAVING_DIALOG);
        } else {

            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        if (detailItem != null) {

            outState.putParcelable("avila.detail_item_infection", detailItem);
        }
        outState.putBoolean("avila.toast_shown_already", toastShown);
    }

    @Override
    public void onPause() {

        // Removed before super so that it pairs with the addListener call in onResume.
        ApplicationSettings.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {

        ScanServiceConnection connection = ProtectionManager.getInstance().antiVirus;
        if(connection != null)
            connection.scanItem(listener, false);
        
        super.onDestroy();
    }

    /**
     * Dialog ids double as fragment tags and as the optionalData compared in onResult.
     */
    final private String DELETING_DIALOG = "avila.progress.delete";
    final private String INFECTION_DETAIL = "avila.infection_detail";
    final private String LEAVING_DIALOG = "avila.confirm_leaving";

    // follows the scan service while infected files are being deleted
    private final ScanListener listener = new ScanListener.Stub() {

        @Override
        public final void onScanEvent(String pathName, int step) {

            // Steps 3 and 4 both mark the scan as running, and only step 4 launches the permission
            // activity with request code 1. Any other step sets scanFailed.
            if (3 == step) {
                scanRunning = true;
            } else if (4 == step) {
                scanRunning = true;
                if (!storagePermissionRequested) {
                    startActivityForResult(new Intent(MobileSecurityApplication.getAppContext(),
                                    AntiVirusStoragePermissionActivity.class), 1);
                    storagePermissionRequested = true;
                }
            } else {
                scanFailed = true;
            }
        }

        @Override
        public final void onScanFailed(int reason) {

            // Sets scanFinished, which onResume reads to keep the delete button disabled.
            // onScanComplete clears scanFinished before posting its Runnable.
            scanRunning = false;
            scanFinished = true;
            scanFailed = false;
        }

        @Override
        public final void onScanComplete() {

            scanFinished = false;

            // Toasts and dialog changes must run on the UI thread, so this work is posted with
            // runOnUiThread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    dismissDialog();
                    // At most one toast follows each delete request because toastShown is set. A
                    // running scan gives the "still running" toast. Otherwise the "no data" toast
                    // appears only when the delete came from the bulk button and reportInfected
                    // reported nothing.
                    if (!scanFinished && !toastShown) {

                        if (scanRunning) {

                            Toast.makeText(AntiVirusInfectionListActivity.this,
                                            getText(R.string.ID_ANTIVIRUS_STILL_RUNNING),
                                            Toast.LENGTH_LONG).show();
                            toastShown = true;

                        } else if (!deleteRequested && !deleteSucceeded) {

                            Toast.makeText(AntiVirusInfectionListActivity.this,
                                            getText(R.string.ID_ANTIVIRUS_NO_DATA),
                                            Toast.LENGTH_LONG).show();
                            toastShown = true;
                        }
                    }
                    if (scanFailed) {

                        RateAndReviewRequestManager.markReviewEligible();
                    }
                }
            });
        }
    };

    @Override
    public void onClick(View v) {

        // Bulk delete: shows progress, disables the button, cancels notification -5 and sends
        // tracking event 21. Every adapter row is then copied and passed to reportInfected. A
        // returned count above 0 is recorded as success, e.g. 3 files reported giving 3 sets
        // deleteSucceeded.
        if (deleteButton == v) {

            showDialog(DELETING_DIALOG);
            deleteButton.setEnabled(false);

            new AppNotifier(MobileSecurityApplication.getAppContext()).notificationManager.cancel(-5);

            TrackingHelper.getInstance().onEvent(21);

            toastShown = false;
            deleteRequested = false;

            ScanServiceConnection connection = ProtectionManager.getInstance().antiVirus;
            if (connection != null) {

                List<InfectedFile> infectedFiles = new ArrayList<InfectedFile>();
                for (int i = 0; i < adapter.getCount(); ++i) {
                    infectedFiles.add(adapter.getItem(i));
                }
                deleteSucceeded = connection.reportInfected(infectedFiles) > 0;
                selectedFiles = infectedFiles;
            }
        }
    }

    @Override
    public final void onResult(int which, String optionalData) {

        super.onResult(which, optionalData);

        // Only answer 2 on the leaving dialog closes the screen. Any other answer keeps the list.
        if (LEAVING_DIALOG.equals(optionalData) && which == 2) {

            finish();
        }
    }

    @Override
    public final void onDialogResult(String id, int which, Bundle params) {

        // -1 is DialogInterface.BUTTON_POSITIVE. Confirming deletes only the file shown in the
        // details dialog. Any other result re-enables the delete button, which onItemClick
        // disabled.
        if (INFECTION_DETAIL.equals(id) && which == -1 && detailItem != null) {

            toastShown = false;
            deleteRequested = true;

            ScanServiceConnection connection = ProtectionManager.getInstance().antiVirus;
            if (connection != null) {

                deleteSucceeded = connection.reportInfected(Collections.singletonList(detailItem)) > 0;
            }

            detailItem = null;

        } else {

            deleteButton.setEnabled(adapter.getCount() > 0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // The button stays disabled while details are shown, so a bulk delete cannot start under
        // the dialog.
        deleteButton.setEnabled(false);
        detailItem = adapter.getItem(position);
        showDialog(INFECTION_DETAIL);
    }

    @Override
    protected final String createDialog(String dialogID) {

        // The details dialog is shown directly as a fragment, and null is returned. The other two
        // dialogs return the result of AppDialog. Nothing is shown if detailItem is null.
        if (INFECTION_DETAIL.equals(dialogID)) {
            if(detailItem!=null)
            {
                Bundle bundle = new Bundle();
                bundle.putParcelable("infectedFile", detailItem);
                bundle.putString("infectedFileName", detailItem.note);
                
                InfectionDetailsDialog details = InfectionDetailsDialog.newInstance(bundle);
                details.shown=true;
                details.show(getSupportFragmentManager(), INFECTION_DETAIL);
            }
        } else if (LEAVING_DIALOG.equals(dialogID)) {

            return AppDialog.showConfirmDialog(201, null, LEAVING_DIALOG,
                            this, this);

        } else if (DELETING_DIALOG.equals(dialogID)) {

            return AppDialog.showProgressDialog(4,
                            DELETING_DIALOG, this, this);
        }

        return null;
    }

    // CursorLoader code for getting virus name from table

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Context appContext = MobileSecurityApplication.getAppContext();

        // The provider authority is built from the package name, so it follows the application id.
        Uri contentUri = Uri.parse("content://" + appContext.getPackageName() + ".ScanContentProvider/infections");

        // Column order here fixes the indices used in onLoadFinished: 0 is c3, 1 is c2, 2 is c5, 3
        // is c4 and 4 is c8.
        String[] projection = { "c3", "c2", "c5", "c4", "c8" };

        String where = "c6 = ?";

        String [] selectionArgs={Integer.toString( 0 )};

        // LIMIT is appended to the sort clause, so at most 30 rows load, highest c1 first. For
        // example, 45 matching rows yield the first 30.
        String order = "c1 DESC LIMIT 30";

        return new CursorLoader(appContext, contentUri, projection, where, selectionArgs, order);
    }

    @Override
    public void onLoadFinished(Loader loader, Object dataObject) {

        Cursor data = (Cursor) dataObject;

        // Indices follow the projection order from onCreateLoader.
        int location_column_index = 0;
        int name_column_index = 1;
        int cat_column_index = 2;
        int virus_name_column_index = 3;
        int infected_id_column_index = 4;

        // The adapter is cleared before each load, so reloads replace the rows instead of adding
        // to them.
        adapter.clear();

        if (data != null) {

            // moveToFirst returns false on an empty cursor. Then the infection status is cleared
            // and notification -5 is cancelled.
            if (data.moveToFirst()) {

                while (!data.isAfterLast()) {

                    String fullFilePath = data.getString(location_column_index);
                    String noteName = data.getString(name_column_index);
                    int fileCategory = data.getInt(cat_column_index);
                    String infectionName=data.getString(virus_name_column_index);
                    int morpheusIndex=data.getInt(infected_id_column_index);

                    adapter.add(new InfectedFile(noteName, fullFilePath, infectionName, fileCategory, morpheusIndex));

                    data.moveToNext();
                }
            } else {

                // No infected or suspicious files found, update antivirus status
                ApplicationSettings.getInstance().setInfectionStatus(false);
                new AppNotifier(MobileSecurityApplication.getAppContext()).notificationManager.cancel(-5);

            }
        }

        // Both a null cursor and an empty one leave the adapter empty, so the screen closes.
        if (adapter.getCount() > 0) {

            deleteButton.setEnabled(true);
            adapter.notifyDataSetChanged();

        } else {

            finish();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

        // Don't have to do anything here...
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the launch in onScanEvent. The flag is cleared whatever the
        // result, so a later step-4 event can ask again.
        if (requestCode == 1) {
            // Storage permission has been either granted or denied
            if (resultCode == Activity.RESULT_OK) {
                // Storage permission has been granted by the user, try to re-delete the selected files
                if (selectedFiles != null) {
                    ScanServiceConnection connection = ProtectionManager.getInstance().antiVirus;
                    if (connection != null) {
                        deleteSucceeded = connection.reportInfected(selectedFiles) > 0;
                    }
                }
            }
            storagePermissionRequested = false;
        }
    }
}
