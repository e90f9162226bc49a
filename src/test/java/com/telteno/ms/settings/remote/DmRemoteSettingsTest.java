/*
 * Covers two ways into remote settings. DMService's binder takes XML and a request id in a one-way
 * transaction and queues RemoteSettingsService work, whose result is broadcast with that id. An
 * update answer naming a new settings version queues work that downloads the file from the
 * UpdateServer, applies it and reports back. Each test skips other started services until it finds
 * the RemoteSettingsService intent, then runs onHandleIntent itself. Remote settings need a
 * defined, unexpired subscription, so each test loads one and the @After reset removes it.
 */
package com.telteno.ms.settings.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.ui.FirstRunTest;
import com.telteno.parentalcontrol.ParentalControlSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.DeviceAdminManager;
import app.core.RemoteCommand;
import standin.UpdateServer;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;

/**
 * OMA-DM XML from the DM client's binder is applied (the safe-browsing, anti-virus,
 * password and anti-theft nodes) and its result broadcast; a new remote settings version
 * is downloaded, applied and reported.
 */
@RunWith(RobolectricTestRunner.class)
public class DmRemoteSettingsTest {

    /**
     * Each test waits for the app's start before it stores a subscription, and leaves none in the
     * app's statics: a start that finds one starts protection, on its own thread.
     */
    @After
    public void noSubscriptionLeft() {
        // awaitStart returns the application, used as the context for the reset.
        FsmsUpdateInformation.getInstance(FirstRunTest.awaitStart()).reset();
    }

    private static String item(String path, String value) {
        // Targets a node under the Settings path with the value as raw data.
        return "<Item><Target><LocURI>./TelteNo/SafeAnyWhere/Settings/" + path + "</LocURI></Target><Data>" + value + "</Data></Item>";
    }

    /**
     * Each argument gets its own Replace command inside one SyncBody.
     */
    private static String xml(String... replaced) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML><SyncHdr><VerDTD>1.2</VerDTD>"
                + "<VerProto>DM/1.2</VerProto><SessionID>1</SessionID><MsgID>1</MsgID></SyncHdr><SyncBody>");
        for (String item : replaced) {
            xml.append("<Replace>").append(item).append("</Replace>");
        }
        return xml.append("</SyncBody></SyncML>").toString();
    }

    @Test
    public void xmlFromTheDmClientIsAppliedAndItsResultBroadcast() throws Exception {
        Application app = FirstRunTest.awaitStart();
        // Remote settings apply only to a defined, unexpired subscription.
        Hashtable<String, String> answer = new Hashtable<>();
        answer.put("state", "Valid");
        // 30L * 86400000L ms, thirty days ahead, keeps the subscription unexpired.
        answer.put("date", String.valueOf(System.currentTimeMillis() + 30L * 86400000L));
        FsmsUpdateInformation.getInstance(app).load(answer);
        ApplicationSettings settings = ApplicationSettings.getInstance();
        settings.putBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION, true);
        // Set opposite to what the XML sets, so both changes show afterwards.
        settings.putBoolean(ApplicationSettings.Key.SCHEDULED_SCAN, false);
        // Anti-theft is switched on only with the device administrator and a password (the
        // Password node's, applied first).
        ParentalControlSettings.getInstance().setParentalControlEnabled(true);
        // Makes the shadow DevicePolicyManager report DeviceAdminManager's component as an active
        // admin.
        shadowOf(DeviceAdminManager.getInstance().policyManager).setActiveAdmin(DeviceAdminManager.getInstance().adminComponent);

        String xml = xml(item("SafeBrowsing/Value", "0"), item("AntiVirus/Scheduled", "1"),
                item("Password/Value", "a2V5"), item("Password/Salt", "c2FsdA=="), item("Password/Editable", "1"),
                item("AntiTheft/Value", "1"), item("AntiTheft/Editable", "0"), item("AntiTheft/EmailAddress", "owner@mail.example"));
        Intent bind = new Intent(app, DMService.class);
        // As the DM client calls it from its own process: a one-way transaction.
        Parcel data = Parcel.obtain();
        // The parcel holds the interface token, the XML, then request id 7, in the order the
        // binder reads them.
        data.writeInterfaceToken("com.telteno.ms.settings.remote.IDMService");
        data.writeString(xml);
        data.writeInt(7);
        // Code 1 is the first transaction code; a one-way call takes no reply parcel.
        Robolectric.buildService(DMService.class, bind).create().get().onBind(bind).transact(1, data, null, IBinder.FLAG_ONEWAY);

        Intent work;
        do {
            work = shadowOf(app).getNextStartedService();
        } while (!RemoteSettingsService.class.getName().equals(work.getComponent().getClassName()));
        Robolectric.buildService(RemoteSettingsService.class, work).create().get().onHandleIntent(work);

        assertFalse(settings.getBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION));
        assertTrue(settings.getBoolean(ApplicationSettings.Key.SCHEDULED_SCAN));
        // (The safe-browsing change reaches ProtectionManager later, through the main looper.)
        assertEquals("a2V5", settings.getString(ApplicationSettings.Key.SHARED_MASTER_PASSWORD));
        assertEquals("c2FsdA==", settings.getString(ApplicationSettings.Key.SHARED_MASTER_PASSWORD_SALT));
        // Anti-theft on: parental control off, its commands as the node's editable flag says.
        assertFalse(ParentalControlSettings.getInstance().isParentalControlEnabled());
        // AntiTheft/Editable 0 leaves no remote command enabled.
        assertTrue(RemoteCommand.getInstance().getEnabledCommands().isEmpty());
        assertEquals("owner@mail.example", settings.getString(ApplicationSettings.Key.EMAIL_ADDRESS));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the result, with request id 7 returned and the changes flag set.
        Intent handled = sent.get(sent.size() - 1);
        assertEquals("com.telteno.ms.rss.bc_remote_settings_handled", handled.getAction());
        assertEquals(7, handled.getIntExtra("rss.bc_extra_request_id", 0));
        assertTrue(handled.getBooleanExtra("rss.bc_extra_changes_happened", false));
    }

    @Test
    public void newSettingsVersionIsDownloadedAppliedAndReported() throws Exception {
        Application app = FirstRunTest.awaitStart();
        ApplicationSettings settings = ApplicationSettings.getInstance();
        settings.putBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION, true);
        try (UpdateServer server = new UpdateServer()) {
            // The file the server hands out switches safe browsing off.
            server.remoteSettings = xml(item("SafeBrowsing/Value", "0")).getBytes(StandardCharsets.UTF_8);
            // The update server's answer names the remote settings file's address and version.
            Hashtable<String, String> answer = new Hashtable<>();
            answer.put("state", "Valid");
            answer.put("date", String.valueOf(System.currentTimeMillis() + 30L * 86400000L));
            answer.put("key", "key-1");
            answer.put("url", "https://update.example/fsms/update");
            // Version 2 is later expected as the stored file version and as FILE_ID in the report.
            answer.put("version", "2");
            FsmsUpdateInformation.getInstance(app).load(answer);

            Intent work;
            do {
                work = shadowOf(app).getNextStartedService();
            } while (!RemoteSettingsService.class.getName().equals(work.getComponent().getClassName()));
            // No XML extra, so the service has to fetch the file from the server.
            assertNull(work.getStringExtra("rss.extra.xml_content"));
            Robolectric.buildService(RemoteSettingsService.class, work).create().get().onHandleIntent(work);

            assertFalse(settings.getBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION));
            assertEquals("2", settings.getString(ApplicationSettings.Key.REMOTE_SETTING_FILE_VERSION));
            // The last request is the report: MESSAGE type, FILE_ID=2 and APPLY_STATUS=1.
            String report = server.requests.get(server.requests.size() - 1);
            assertTrue(report, report.contains("MESSAGE=mmtRemoteSettingsResponse") && report.contains("FILE_ID=2")
                    && report.contains("APPLY_STATUS=1"));
        }
    }
}
