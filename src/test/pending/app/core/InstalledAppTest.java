package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 6: the installed-app report entry: hashed id, label, installer, icon. */
@RunWith(RobolectricTestRunner.class)
public class InstalledAppTest {

    @Test
    public void reportEntryHoldsPackageLabelInstallerAndHashedId() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);

        InstalledApp app = new InstalledApp("com.example.game");
        JsonObject json = app.toJson();

        assertEquals("com.example.game", json.get("package").getAsString());
        assertEquals("Game", json.get("label").getAsString());
        assertTrue("no installer is JSON null", json.get("app_store").isJsonNull());
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("com.example.game".getBytes(StandardCharsets.UTF_8));
        assertEquals("x" + String.format("%064x", new BigInteger(1, digest)), app.id);
        assertTrue(app.getIconDataUri().startsWith("data:image/png;base64,"));
    }
}
