/*
 * Feeds app-list changes into the stored pending queue and wakes DisService to send them.
 * queuePendingData merges new lists into PENDING_DATA while holding the DisSettings lock, then
 * enqueues a check. DisService takes that same lock when it moves pending data to sending. The
 * single instance also listens to application settings and wipes the stored queue when the client
 * UUID changes.
 */
package com.telteno.ms.dis;

import android.content.Context;
import android.content.Intent;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.ArrayList;

import app.core.AppControlSetting;
import app.core.ActivationHelper;
import app.core.InstalledApp;
import app.core.JsonFileWriteCallback;
import app.core.Listener;
import app.core.ProtectionManager;

public class DisManager implements Listener {

    /**
     * Created lazily by getInstance. The constructor registers the instance as a settings
     * listener, so changes reach it only after getInstance has been called once.
     */
    private static volatile DisManager instance;

    public static synchronized DisManager getInstance() {
        if (instance == null) {
            instance = new DisManager();
        }
        return instance;
    }

    private DisManager() {
        ActivationHelper.getInstance();
        // Listen to setting changes only when the server address is configured
        if (!"https://%1$s.gw.api.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty()) {
            ApplicationSettings.getInstance().addListener(this);
        }
    }

    /**
     * This method will add the new data to pending list from mobile security application,
     * then request pending data service for processing.
     */
    public static void queuePendingData(ArrayList<InstalledApp> installedApps,
                                        ArrayList<String> uninstalledApps,
                                        ArrayList<String> autoBlockedApps) {
        DisSettings disSettings = DisSettings.getInstance();
        // The read, merge and write must stay under one lock. Otherwise DisService could take
        // PENDING_DATA between the read and the put, and the data it took would be written back
        // and sent twice.
        synchronized (disSettings.getLock()) {
            // Get old data from pending list
            DisSettingItem pendingData =
                    disSettings.get(DisSettings.Key.PENDING_DATA, DisSettingItem.class);

            // Add new data to pending list, and update pending list
            DisSettingItem newPendingData = new DisSettingItem(installedApps,
                                                               uninstalledApps,
                                                               autoBlockedApps,
                                                               pendingData);
            // Stored items come first and the new lists are appended: stored [a] plus new [b] is
            // saved as [a, b]. A null stored item leaves just the new lists.
            disSettings.put(DisSettings.Key.PENDING_DATA,
                                      newPendingData,
                                      DisSettingItem.class);
        }

        // Request pending data service to continue
        requestPendingCheck();
    }

    /**
     * Request pending request check
     */
    public static void requestPendingCheck() {
        // The check runs in DisService, off the caller's thread, queued under that service's fixed
        // job id.
        Context context = MobileSecurityApplication.getAppContext();
        Intent updateSensorsIntent = new Intent(context, DisService.class);
        updateSensorsIntent.setAction(DisService.ACTION_CHECK_PENDING_REQUESTS);
        DisService.enqueueWork(context, updateSensorsIntent);
    }

    /**
     * Whether the user has signed in to parenting and has given app control consent.
     */
    public static boolean isEnabled() {
        ApplicationSettings appSettings = ApplicationSettings.getInstance();

        // Both flags must be true. The sign-in flag is read first, so the consent store is not
        // queried when the user has not signed in.
        boolean checkAgainst =
                ApplicationSettings.getInstance().getBoolean(
                        ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING
                ) && ProtectionManager.getInstance().getScanStateStore().isSettingEnabled(
                        AppControlSetting.HAS_APP_CONTROL_CONSENT
                );
        return checkAgainst;
    }

    @Override
    public final void onSettingChanged(final Object key) {
        // The cast assumes every notified key is an ApplicationSettings.Key. A new client UUID
        // clears the stored pending and sending data under the queue's lock, and the empty
        // callbacks mean a failed reset is not reported.
        if ((ApplicationSettings.Key) key == ApplicationSettings.Key.CCR_CLIENT_UUID) {
            DisSettings disSettings = DisSettings.getInstance();
            synchronized (disSettings.getLock()) {
                disSettings.resetSettings(new JsonFileWriteCallback() {
                    @Override
                    public void onBeforeWrite() {
                    }

                    @Override
                    public void onFailedToWriteSettingsFile(boolean backupCreated) {

                    }

                    @Override
                    public void onFailedToRenewSettingsFile() {

                    }
                });
            }
        }
    }
}
