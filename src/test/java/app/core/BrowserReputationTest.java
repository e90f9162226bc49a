/*
 * Checks the in-app browser against a URL reputation server that it reaches through a token
 * server. Each test opens a URL with a VIEW intent and hands the WebView client a main-frame
 * request, because the WebView loads nothing here. A non-null response means the page was stopped.
 * The reason is read from the block event sent to the tracker service. The tests also cover
 * caching the verdict per host, blocking by parental control, and what links do once the servers
 * are closed.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.R;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.SafeBrowserTracker;
import com.telteno.ms.ui.AboutActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DoormanTokenServer;
import standin.NrsServer;

/**
 * The in-app browser checks each page it loads with the URL reputation service, and
 * links open in it only while that service answers.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserReputationTest {
    /**
     * Used to read the services started through the shadow application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The token service, which hands out the NRS address, and the NRS stand-in on its host. */
    private static DoormanTokenServer servers(NrsServer[] nrs) throws Exception {
        DoormanTokenServer doorman = new DoormanTokenServer();
        // The token server hands out this address under the service name "nrs".
        doorman.services.put("nrs", Map.of("url", "https://nrs.example/nrs/url"));
        // The NRS server is built against this token server.
        nrs[0] = new NrsServer(doorman);
        return doorman;
    }

    /**
     * Opens the address in the browser by a VIEW intent and asks its WebView client about the page
     * as the WebView does on loading it (Robolectric's WebView loads nothing): null loads the page.
     */
    private static WebResourceResponse browse(String url) {
        // setup() runs the activity through create, start and resume, so the intent's URL is
        // loaded.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        // The WebView must be the first child of the content root.
        WebView view = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        String loading = shadowOf(view).getLastLoadedUrl();
        // The browser loads the intent's URL unchanged.
        assertEquals(url, loading);
        // Only getUrl carries the page; the other methods describe a plain top-level GET with no
        // headers.
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(loading); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /** The block type of the next block event sent to SafeBrowserTracker, or null. */
    private String blockEvent() {
        // Each getNextStartedService call removes that start from the queue, so skipped starts are
        // lost and a later call sees only newer ones.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (SafeBrowserTracker.ACTION_TRACK_BLOCK_PAGE_SHOWN.equals(started.getAction())) {
                return started.getStringExtra("block.type");
            }
        }
        return null;
    }

    @Test
    public void harmfulPageIsStoppedAndCleanPageLoads() throws Exception {
        NrsServer[] nrs = new NrsServer[1];
        try (DoormanTokenServer doorman = servers(nrs)) {
            // The host is rated "malicious" with a score of 100.
            nrs[0].categories.put("phishing.example.net", Map.of("malicious", 100));
            ProtectionManagerTest.registerEngine();
            ProtectionManagerTest.subscription(ServiceState.Valid);

            // The block page's template stays behind the hidden loader: the page is stopped blank.
            WebResourceResponse blocked = browse("https://phishing.example.net/bank");
            assertNotNull("stopped", blocked);
            // The stopped response has an empty body.
            assertEquals(0, blocked.getData().available());
            assertEquals("malicious", blockEvent());

            assertNull("loads", browse("https://news.example.org/today"));
            assertNull(blockEvent());
            // The server records each URL it is asked about, in order, so each page is checked
            // exactly once.
            assertEquals(List.of("https://phishing.example.net/bank", "https://news.example.org/today"), nrs[0].asked);
        }
    }

    @Test
    public void secondVisitIsAnsweredFromTheCache() throws Exception {
        NrsServer[] nrs = new NrsServer[1];
        try (DoormanTokenServer doorman = servers(nrs)) {
            nrs[0].categories.put("fraud.example.net", Map.of("malicious", 100));
            ProtectionManagerTest.registerEngine();
            ProtectionManagerTest.subscription(ServiceState.Valid);

            // Taken before the first visit so that the stored expiry can be checked against it.
            long before = System.currentTimeMillis();
            assertNotNull(browse("https://fraud.example.net/bank"));
            // A second page on the same host is stopped without a new query.
            assertNotNull(browse("https://fraud.example.net/login"));
            assertEquals("asked once", List.of("https://fraud.example.net/bank"), nrs[0].asked);
            // The row is looked up by a key that starts with the host followed by '#'.
            try (Cursor row = CacheDatabase.getInstance(RuntimeEnvironment.getApplication()).database
                    .rawQuery("SELECT c3, c4 FROM t2 WHERE c2 LIKE ?", new String[]{"fraud.example.net#%"})) {
                assertTrue(row.moveToFirst());
                // 3,600,000 ms is one hour, so c3 holds an expiry at least an hour past the first
                // visit.
                assertTrue("kept for the answer's TTL", row.getLong(0) >= before + 3600000L);
                assertEquals("STOP", 3, row.getInt(1));
            }
        }
    }

    @Test
    public void childsBlockedCategoryIsBlocked() throws Exception {
        NrsServer[] nrs = new NrsServer[1];
        try (DoormanTokenServer doorman = servers(nrs)) {
            nrs[0].categories.put("casino.example.com", Map.of("gambling", 80));
            // Parental control alone blocks the category, without the subscription steps used in
            // the other tests.
            AppControlTestSupport.enableParentalControl();

            assertNotNull("stopped", browse("https://casino.example.com/"));
            // The block type names parental control rather than "malicious".
            assertEquals("blocked_by_PC", blockEvent());
        }
    }

    @Test
    public void linksOpenInTheInAppBrowserOnlyWhileTheServiceAnswers() throws Exception {
        ProtectionManagerTest.registerEngine();
        ProtectionManagerTest.subscription(ServiceState.Valid);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        NrsServer[] nrs = new NrsServer[1];
        try (DoormanTokenServer doorman = servers(nrs)) {
            // While both servers run, the page loads and the privacy-policy link opens
            // BrowserActivity.
            assertNull(browse("https://shop.example.org/"));
            about.findViewById(R.id.button_privacy_policy).performClick();
            assertEquals(BrowserActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        }
        // The service no longer answers, and the app's own browser is the only one: it is not
        // opened without its check, so nothing opens.
        assertNull(browse("https://docs.example.org/"));
        // With the servers closed, the click starts no activity at all.
        about.findViewById(R.id.button_privacy_policy).performClick();
        assertNull(shadowOf(about).getNextStartedActivity());
    }
}
