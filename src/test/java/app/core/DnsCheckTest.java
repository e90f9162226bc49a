package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DnsCheckServer;
import standin.DoormanTokenServer;

/**
 * The DNS-hijack check. A client of the scan engine service queues a check through the
 * binder; the worker asks the token service for the dnscheck address, gets a ping URL there, and
 * the post to it gives the verdict, which reaches the registered callback.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsCheckTest {

    private static ScannerInterface bindScanner() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, UltralightService.class);
        return ScannerInterface.Stub.asInterface(Robolectric.buildService(UltralightService.class, bind).create().get().onBind(bind));
    }

    private static long[] check(ScannerInterface scanner) throws Exception {
        BlockingQueue<long[]> results = new LinkedBlockingQueue<>();
        scanner.registerModuleCallback(new ScanCallback.Stub() {
            @Override
            public void onTaskStarted(long taskId) {
            }

            @Override
            public void onResult(int status, int resultCode, long taskId) {
                results.add(new long[]{status, resultCode, taskId});
            }
        });
        long id = scanner.getScanCount();
        long[] result = results.poll(30, TimeUnit.SECONDS);
        assertNotNull("no result", result);
        assertEquals(id, result[2]);
        return result;
    }

    @Test
    public void hijackedResolverIsReportedToTheCallback() throws Exception {
        try (DoormanTokenServer doorman = new DoormanTokenServer()) {
            doorman.services.put("dnscheck", Map.of("urlping", "https://dnscheck.example/dnscheck/urlping"));
            DnsCheckServer dnsCheck = new DnsCheckServer(doorman);
            dnsCheck.verdicts.put("127.0.0.1", "hijacked");
            ScannerInterface scanner = bindScanner();
            scanner.setCredentials("user@example.com", "secret");
            // Robolectric's network is mobile data, which the engine uses only when allowed.
            scanner.setBooleanSetting("ULSETT_a3", true);

            long[] result = check(scanner);
            assertArrayEquals("status HIJACKED (3), result code 0: " + Arrays.toString(result), new long[]{3, 0}, Arrays.copyOf(result, 2));
        }
    }
}
