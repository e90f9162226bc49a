/*
 * Tests ApplicationSettings and ParentalControlSettings. Listeners get each written key in order,
 * a batch edit notifies once at commit and cancelBatchEdit drops its writes. Values survive a
 * fresh instance without the plaintext appearing in the file, a legacy SQLite table is imported
 * and its database deleted, and an unreadable PrefStore file reads as empty. A restart is
 * simulated by nulling each singleton's static instance field through reflection, before every
 * test and inside tests, so the next getInstance loads from disk.
 */
package com.telteno.ms.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telteno.parentalcontrol.ParentalControlSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.core.Listener;
import app.core.PrefStore;

/** The settings stores. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationSettingsTest {

    /**
     * Sets the private static field named instance to null; a class without that field makes
     * getDeclaredField throw NoSuchFieldException.
     */
    private static void forgetInstance(Class<?> type) throws Exception {
        Field f = type.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Robolectric keeps statics between tests while each test gets new files: start each test on its own files. */
    @Before
    public void freshStores() throws Exception {
        forgetInstance(ApplicationSettings.class);
        forgetInstance(ParentalControlSettings.class);
    }

    @Test
    public void valuesAreStoredEncryptedAndReadBackAfterARestart() throws Exception {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        List<Object> changed = new ArrayList<>();
        Listener listener = changed::add;
        settings.addListener(listener);
        settings.putString(ApplicationSettings.Key.EMAIL_ADDRESS, "parent@mail.example");
        settings.setPendingUpdate(3);
        // One notification per put, in write order, each carrying the key written.
        assertEquals(List.of(ApplicationSettings.Key.EMAIL_ADDRESS, ApplicationSettings.Key.PENDING_UPDATE), changed);

        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "settings/1a363135-3b50-43d7-af8a-0b2ded4e6cb9");
        // ISO-8859-1 maps every byte to one character, so any file bytes can be searched for the
        // plain address.
        assertFalse(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("parent@mail.example"));

        forgetInstance(ApplicationSettings.class);
        // A new instance reads only from disk, so these values prove persistence.
        ApplicationSettings again = ApplicationSettings.getInstance();
        assertEquals("parent@mail.example", again.getString(ApplicationSettings.Key.EMAIL_ADDRESS));
        assertEquals(3, again.getInt(ApplicationSettings.Key.PENDING_UPDATE));
        // Defaults answer for keys never written.
        assertEquals(2, again.getInt(ApplicationSettings.Key.SCAN_FREQUENCY));
    }

    @Test
    public void batchNotifiesOnceAtCommitAndCancelDropsTheEdits() {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        List<Object> changed = new ArrayList<>();
        settings.addListener(changed::add);
        settings.beginBatchEdit();
        settings.putInt(ApplicationSettings.Key.SCAN_DAY, 3);
        settings.putInt(ApplicationSettings.Key.SCAN_DAY, 4);
        // Inside a batch no listener is called.
        assertTrue(changed.isEmpty());
        settings.commit();
        // Two writes of SCAN_DAY give one notification naming it once, and the stored value is the
        // last one, 4.
        assertEquals(List.of(ApplicationSettings.Key.SCAN_DAY), changed);

        settings.beginBatchEdit();
        settings.putInt(ApplicationSettings.Key.SCAN_DAY, 5);
        settings.cancelBatchEdit();
        // The cancelled 5 is gone and the committed 4 remains.
        assertEquals(4, settings.getInt(ApplicationSettings.Key.SCAN_DAY));
    }

    @Test
    public void parentalControlSettingsKeepCategoriesAndSwitch() throws Exception {
        ParentalControlSettings pc = ParentalControlSettings.getInstance();
        assertEquals(1, pc.getCode("news"));
        assertEquals(0, pc.getCode("gambling"));
        // getCode gives 1 for news, 0 for gambling and -1 for a name it does not know.
        assertEquals(-1, pc.getCode("no-such-category"));
        pc.putFlag("gambling", true);
        pc.setParentalControlEnabled(true);

        forgetInstance(ParentalControlSettings.class);
        ParentalControlSettings again = ParentalControlSettings.getInstance();
        assertTrue(again.isParentalControlEnabled());
        // The flag set to true reads back as code 1 after the reload.
        assertEquals(1, again.getCode("gambling"));
        assertEquals(1, again.getInt(ParentalControlSettings.SettingKey.SETTINGS_VERSION));
    }

    @Test
    public void legacySettingsDatabaseIsMigratedAndDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("FsmsSettings.db"), null);
        db.execSQL("CREATE TABLE settings (key INTEGER PRIMARY KEY, value TEXT)");
        ContentValues row = new ContentValues();
        // The legacy table stores the key's integer form, as getKey returns it.
        row.put("key", ApplicationSettings.Key.EMAIL_ADDRESS.getKey());
        row.put("value", "old@mail.example");
        db.insert("settings", null, row);
        db.close();

        // Only a new instance runs the import from the legacy database.
        forgetInstance(ApplicationSettings.class);
        assertEquals("old@mail.example", ApplicationSettings.getInstance().getString(ApplicationSettings.Key.EMAIL_ADDRESS));
        assertFalse(context.getDatabasePath("FsmsSettings.db").exists());
    }

    @Test
    public void unreadableFileGivesEmptyStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), "settings");
        dir.mkdirs();
        // Plain bytes that cannot be decrypted; the store must still open.
        Files.write(new File(dir, "broken").toPath(), "not encrypted".getBytes());
        PrefStore<ApplicationSettings.Key> store = new PrefStore<>(context, "broken");
        // An unreadable file yields null for strings and 0 for ints.
        assertEquals(null, store.getString(ApplicationSettings.Key.EMAIL_ADDRESS));
        assertEquals(0, store.getInt(ApplicationSettings.Key.SCAN_DAY));
    }
}
