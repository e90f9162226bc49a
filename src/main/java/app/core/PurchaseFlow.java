/*
 * Drives a subscription activation check through a BillingClient that reports back to this object
 * as its listener. The constructor builds a purchase server, attaches the client, starts it and
 * sets state to IDLE. Each listener callback asserts the state it expects, then advances it: owned
 * SKUs lead to SKUS_LOADED and a SkuChooser, and inventory leads to SUBS_CHECKING and a signature
 * check of the first subscription, whose outcome arrives in onPurchaseComplete. Results reach the
 * caller through callback.onActivationResult, as a purchase token on success or null otherwise.
 */
package app.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public final class PurchaseFlow implements BillingClient.Listener {
    private final boolean mEnabled = true;
    public final Callback callback;
    public final BillingClient helper;
    public String sku;
    /**
     * Holds one of the State constants; a mismatch in any callback's junit assertion throws
     * AssertionFailedError.
     */
    public int state;

    // Steps of the billing flow, kept as plain int values in "state".
    public static final class State {
        public static final int CONSUMING = 7;
        private static final int[] ALL_STATES = new int[]{1, 2, 3, 4, 5, 6, 7};
        public static final int IDLE = 1;
        public static final int PURCHASES_QUERIED = 5;
        public static final int SKUS_LOADED = 3;
        public static final int SKUS_REQUESTED = 2;
        public static final int SUBS_CHECKING = 6;

        public static int[] values() {
            return ALL_STATES.clone();
        }

        protected State() {
        }
    }

    public interface Callback {
        void onActivationResult(String str);
    }

    public PurchaseFlow(Context context, String googleKey, String appName, Callback callback, String customBillingUrl) {
        PurchaseServer server = PurchaseServer.createServer(googleKey, 2, appName, null, customBillingUrl);
        server.logEnabled = this.mEnabled;
        this.helper = new BillingClient(context, this, server);
        this.helper.logEnabled = this.mEnabled;
        this.callback = callback;
        this.helper.start(null);
        this.state = 1;
    }

    @Override
    public final void onToken(String token) {
    }

    @Override
    public final void onOwnedResult(BillingResult result, List<String> skus) {
        boolean z = false;
        Assert.assertTrue(this.state == 2);
        // Any nonzero result code is a failure: the caller gets null and the flow returns to IDLE.
        if (result.code != 0) {
            z = true;
        }
        if (z) {
            this.state = 1;
            this.callback.onActivationResult(null);
            return;
        }
        this.state = 3;
        this.helper.skuChooser = this.helper.new SkuChooser(skus);
        // The chooser is only started here when the client already has a service; otherwise it
        // just stays stored on the helper.
        if (this.helper.service != null) {
            this.helper.skuChooser.start();
        }
    }

    @Override
    public final void onInventory(BillingResult result, Inventory purchases) {
        Assert.assertTrue(this.state == 3);
        if (purchases != null) {
            new ArrayList<>(purchases.purchases.values());
        }
        if (purchases != null) {
            // The first subscription found is checked against its signature.
            for (Purchase purchase : new ArrayList<>(purchases.purchases.values())) {
                if (purchase.type.equals("subs")) {
                    this.state = 5;
                    Assert.assertTrue(this.state == 5);
                    // The state must be set before verifying, because the verification callback
                    // ends in onPurchaseComplete, which asserts state 5 or 6.
                    this.state = 6;
                    this.helper.verify(purchase.signedData, purchase.signature, this.sku, new SignatureCallback(this, purchase));
                    return;
                }
            }
        }
        // Reached when the inventory is null or holds no subscription; state is left at
        // SKUS_LOADED.
        this.callback.onActivationResult(null);
    }

    @Override
    public final void onPurchaseComplete(BillingResult result, Purchase purchase) {
        boolean z = true;
        if (this.state != 5) {
            z = false;
        }
        // Either verifying state is accepted, so a call from SignatureCallback after onInventory
        // set state 6 passes; a failed verification carries code -1003 and yields null.
        Assert.assertTrue(z | (this.state == 6));
        this.callback.onActivationResult(result.code == 0 ? purchase.token : null);
        this.state = 1;
    }

    @Override
    public final void onConsumeFinished(Purchase purchase, BillingResult result) {
        // The consume result is not inspected; the caller always gets null.
        Assert.assertTrue(this.state == 7);
        this.callback.onActivationResult(null);
        this.state = 1;
    }

    @Override
    public final void markVerifying() {
        Assert.assertTrue(this.state == 5);
        this.state = 6;
    }
}
