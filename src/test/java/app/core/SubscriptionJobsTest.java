package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The subscription state the app keeps (as it saves an update server answer)
 * reaches the state listeners when the app refreshes it.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobsTest {
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Test
    public void storedStateIsReportedToTheListenersOnChangeOnly() {
        ProtectionManagerTest.registerEngine();
        SubscriptionManager manager = SubscriptionManager.getInstance();
        manager.addListener((state, info) -> heard.add(state + " " + info.type));
        ProtectionManagerTest.subscription(ServiceState.Trial);
        manager.handler.sendEmptyMessage(101);
        ShadowLooper.idleMainLooper();
        assertEquals("[Trial " + TimeRecord.Category.TRIAL + "]", heard.toString());

        // The same state again changes nothing, so nobody is told.
        manager.handler.sendEmptyMessage(101);
        ShadowLooper.idleMainLooper();
        assertEquals(1, heard.size());

        // A trial dated two days past is expired by the device clock, with no network time stored.
        Hashtable<String, String> answer = new Hashtable<>();
        answer.put("state", "Trial");
        answer.put("version", "1");
        answer.put("date", String.valueOf(System.currentTimeMillis() - 2 * 86400000L));
        FsmsUpdateInformation.getInstance(RuntimeEnvironment.getApplication()).load(answer);
        assertFalse(ApplicationSettings.getInstance().isSet(ApplicationSettings.Key.CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME));
        manager.handler.sendEmptyMessage(101);
        ShadowLooper.idleMainLooper();
        assertEquals("Expired " + TimeRecord.Category.EXPIRED, heard.get(1));
        assertEquals(ServiceState.Expired, manager.getServiceState());
    }
}
