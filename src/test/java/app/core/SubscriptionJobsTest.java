package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.UpdateHelperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.UpdateServer;

/** Issue 9, job 1: the subscription state the update server reports reaches the state listeners. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Test
    public void updateServerAnswerIsReportedToTheListenersOnChangeOnly() throws Exception {
        Intent bind = new Intent(app, UltralightService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(UltralightService.class, bind).create().get().onBind(bind));
        SubscriptionManager manager = SubscriptionManager.getInstance();
        manager.addListener((state, info) -> heard.add(state + " " + info.type));
        try (UpdateServer server = new UpdateServer()) {
            server.information.put("state", "Trial");
            server.information.put("version", "1");
            server.information.put("date", String.valueOf(System.currentTimeMillis() + 30 * 86400000L));
            UpdateHelperActivity screen = Robolectric.buildActivity(UpdateHelperActivity.class).setup().get();
            for (int i = 0; i < 300 && heard.isEmpty(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(screen.isFinishing());
            assertEquals("[Trial " + TimeRecord.Category.TRIAL + "]", heard.toString());

            // The same answer again changes nothing, so nobody is told.
            manager.handler.sendEmptyMessage(101);
            ShadowLooper.idleMainLooper();
            assertEquals(1, heard.size());

            // A date gone by, with no trusted network time yet, leaves the trial running but critical.
            server.information.put("date", String.valueOf(System.currentTimeMillis() - 86400000L));
            Robolectric.buildActivity(UpdateHelperActivity.class).setup();
            for (int i = 0; i < 300 && heard.size() < 2; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("Trial " + TimeRecord.Category.CRITICAL, heard.get(1));
            assertEquals(ServiceState.Trial, manager.getServiceState());
        }
    }
}
