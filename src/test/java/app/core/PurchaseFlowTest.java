/*
 * Binds the billing service class to the vending bind intent before each test, then drives
 * PurchaseFlow and BillingClient against it, polling the main looper until callbacks land. A flow
 * built with empty server arguments must report a single null token and return to IDLE. An owned
 * item found by a SKU query must be consumed and removed from the store. A buy must end at once
 * with a -1005 result and no purchase.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Background purchase token for the updater: the headless flow UpdateManager drives, over
 * the Play billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so each test gets an empty store and result list.
     */
    private final BillingServiceStandIn store = new BillingServiceStandIn();
    private final List<String> results = new ArrayList<>();

    @Before
    public void bindStore() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binds that use this action and package receive the store object as their binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), store);
    }

    /**
     * Up to 200 rounds of 20 ms, idling the main looper where the callbacks run; it returns
     * quietly on timeout and leaves the failure to the asserts that follow.
     */
    private void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void unreachablePurchaseServerGivesNoTokenAndReturnsToIdle() throws Exception {
        PurchaseFlow flow = new PurchaseFlow(app, "", "", new PurchaseFlow.Callback() {
            @Override
            public void onActivationResult(String token) {
                results.add(token);
            }
        }, "uuid");
        // Runs the posted bind, so the helper has its service before the flow is driven.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(flow.helper.service != null);

        // As UpdateManager starts it (message 502).
        flow.state = PurchaseFlow.State.SKUS_REQUESTED;
        flow.sku = "1.0";
        flow.helper.queryInventory();
        waitFor(() -> !results.isEmpty());

        // Exactly one callback, and it carries null.
        assertEquals(Collections.singletonList((String) null), results);
        assertEquals(PurchaseFlow.State.IDLE, flow.state);
    }

    @Test
    public void consumingOwnedItemRemovesItFromTheStore() throws Exception {
        // Seeds one owned in-app purchase whose JSON carries token tok1, read back below as
        // owned.token.
        store.addPurchase("inapp", "sku1", "{\"orderId\":\"o1\",\"productId\":\"sku1\",\"purchaseToken\":\"tok1\"}", "sig");
        final List<BillingResult> consumed = new ArrayList<>();
        final List<Inventory> inventories = new ArrayList<>();
        final BillingClient client = new BillingClient(app, new BillingClient.Listener() {
            public void onToken(String payload) { }
            public void onOwnedResult(BillingResult result, List<String> skus) { }
            public void onInventory(BillingResult result, Inventory inventory) { inventories.add(inventory); }
            public void onPurchaseComplete(BillingResult result, Purchase purchase) { }
            public void onConsumeFinished(Purchase purchase, BillingResult result) { consumed.add(result); }
            public void markVerifying() { }
        }, PurchaseServer.createServer("", 2, "", null, null));
        client.start(null);
        shadowOf(Looper.getMainLooper()).idle();

        // Queries the store for sku1; the inventory arrives through onInventory.
        client.new SkuChooser(Collections.singletonList("sku1")).start();
        waitFor(() -> !inventories.isEmpty());
        Purchase owned = inventories.get(0).purchases.get("sku1");
        assertEquals("tok1", owned.token);

        client.consume(Collections.singletonList(owned));
        waitFor(() -> !consumed.isEmpty());
        assertEquals(0, consumed.get(0).code);
        // The store must have received exactly tok1 and must no longer list the SKU as owned.
        assertEquals(Collections.singletonList("tok1"), store.consumedTokens);
        assertTrue(store.ownedSkus.isEmpty());
    }

    @Test
    public void unpaidStoreCancelsABuy() {
        final List<BillingResult> done = new ArrayList<>();
        BillingClient client = new BillingClient(app, new BillingClient.Listener() {
            public void onToken(String payload) { }
            public void onOwnedResult(BillingResult result, List<String> skus) { }
            public void onInventory(BillingResult result, Inventory inventory) { }
            // Asserts inside the callback that no purchase comes with the result.
            public void onPurchaseComplete(BillingResult result, Purchase purchase) { done.add(result); assertNull(purchase); }
            public void onConsumeFinished(Purchase purchase, BillingResult result) { }
            public void markVerifying() { }
        }, PurchaseServer.createServer("", 2, "", null, null));
        client.start(null);
        shadowOf(Looper.getMainLooper()).idle();
        client.purchase(null, "sku1", "subs", "payload");
        // Read right after purchase with no idling, so the result must be delivered synchronously.
        assertEquals(-1005, done.get(0).code);
    }
}
