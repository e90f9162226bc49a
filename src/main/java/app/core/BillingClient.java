/*
 * Wraps the in-app billing service binder. start binds the service, and each later call reads the
 * service field, which is null until the service connects and again after it disconnects.
 * queryInventory, SkuChooser, verify and consume each do their server or binder work on a new
 * thread, then post the result through a main-looper Handler to the Listener or Callback. A
 * purchase spans two calls: purchase stores the SKU, type and payload and starts the buy screen,
 * then handleActivityResult parses the returned data and has the purchase server verify it against
 * a hash of the stored payload before reporting.
 */
package app.core;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.telteno.billing.v3.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Play Store billing service (API 3). It binds the service, asks the purchase server
 * for the SKUs on offer, reads owned purchases and product details, buys, consumes, and has the
 * purchase server verify signed purchases. Every result reaches the Listener on the main thread.
 */
public final class BillingClient {
    private static final String TAG = "BillingClient";
    /**
     * Billing API level passed to every service call.
     */
    private static final int API_VERSION = 3;
    /**
     * Request code the buy screen is started with; handleActivityResult ignores any other code.
     */
    private static final int REQUEST_CODE = 12345;

    public interface Listener {
        void onToken(String payload);

        void onOwnedResult(BillingResult result, List<String> skus);

        void onInventory(BillingResult result, Inventory inventory);

        void onPurchaseComplete(BillingResult result, Purchase purchase);

        void onConsumeFinished(Purchase purchase, BillingResult result);

        void markVerifying();
    }

    public interface Callback {
        void onVerified(boolean valid);
    }

    public final Context context;
    private final Listener listener;
    private final PurchaseServer server;
    /**
     * Bound to the main looper, so results posted from worker threads run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    public boolean logEnabled;
    public boolean enableSubscriptions;
    public boolean newPurchase;
    public boolean isBound;
    /**
     * Each reader copies this field into a local first, so a single null check covers the whole
     * call even if a disconnect later clears the field.
     */
    public IInAppBillingService service;
    public ServiceConnection serviceConnection;
    public SkuChooser skuChooser;
    /**
     * Remembered by purchase for handleActivityResult; a second purchase started before the first
     * result arrives overwrites them.
     */
    private String pendingSku;
    private String pendingType;
    private String pendingPayload;

    public BillingClient(Context context, Listener listener, PurchaseServer server) {
        // The application context outlives activities, so the binding does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.server = server;
    }

    /**
     * Binds the billing service; once it is connected the payload goes to the listener and a
     * chooser waiting for the service is started.
     */
    public final void start(final String payload) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                log("billing service connected: " + (service != null));
                // The payload reaches the listener once the service connects, whether or not the
                // binder could be converted.
                listener.onToken(payload);
                // A chooser created before the connection is started here; its started flag keeps
                // this from starting it twice.
                if (service != null && skuChooser != null && !skuChooser.started) {
                    skuChooser.start();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Until the service reconnects, load, purchase and consume then fail with -1001.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        isBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // If binding cannot start, the listener still gets the payload, straight away.
        if (!isBound) {
            listener.onToken(payload);
        }
    }

    /** Asks the purchase server which SKUs are offered; reported through onOwnedResult. */
    public final void queryInventory() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                List<String> skus = null;
                try {
                    skus = server.getSkuList();
                    // Code 0 means success, as in BillingResult; a BillingException carries its
                    // own result instead.
                    result = new BillingResult(0, "Success");
                } catch (BillingException e) {
                    result = e.result;
                }
                final BillingResult res = result;
                // The listener never gets a null list; after a failure the list is empty.
                final List<String> list = skus == null ? new ArrayList<String>() : skus;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onOwnedResult(res, list);
                    }
                });
            }
        }).start();
    }

    /** Reads owned purchases and the details of the given SKUs; reported through onInventory. */
    public final class SkuChooser {
        private final List<String> skus;
        /**
         * Set at the start of start, before the thread runs; the connection callback checks it.
         */
        boolean started;

        public SkuChooser(List<String> skus) {
            this.skus = skus;
        }

        public final void start() {
            started = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Inventory inventory = new Inventory();
                    BillingResult result = new BillingResult(0, "Success");
                    try {
                        // inapp is loaded first. A failure there skips subs, and the partly filled
                        // inventory is still reported together with the error result.
                        load(inventory, "inapp");
                        if (enableSubscriptions) {
                            load(inventory, "subs");
                        }
                    } catch (BillingException e) {
                        result = e.result;
                    }
                    final BillingResult res = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onInventory(res, inventory);
                        }
                    });
                }
            }).start();
        }

        /**
         * Fills the inventory for one item type: first owned purchases keyed by SKU, then details
         * for the chooser's SKUs. Any nonzero response code becomes a BillingException carrying
         * that code, and a JSON error becomes -1002.
         */
        private void load(Inventory inventory, String type) throws BillingException {
            IInAppBillingService s = service;
            if (s == null) {
                throw new BillingException(-1001, "Billing service unavailable");
            }
            try {
                Bundle owned = s.getPurchases(API_VERSION, context.getPackageName(), type, null);
                if (owned.getInt("RESPONSE_CODE") != 0) {
                    throw new BillingException(owned.getInt("RESPONSE_CODE"), "Error refreshing inventory");
                }
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> sigs = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The data and signature lists run in parallel, so entry i of one is signed by
                // entry i of the other; a later purchase with the same SKU replaces an earlier one
                // in the map.
                for (int i = 0; i < data.size(); i++) {
                    Purchase p = new Purchase(type, data.get(i), sigs.get(i));
                    inventory.purchases.put(p.sku, p);
                }
                Bundle query = new Bundle();
                // Copied into an ArrayList because the Bundle accepts only that type.
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
                Bundle details = s.getSkuDetails(API_VERSION, context.getPackageName(), type, query);
                if (details.getInt("RESPONSE_CODE") != 0) {
                    throw new BillingException(details.getInt("RESPONSE_CODE"), "Error refreshing inventory");
                }
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    SkuDetails d = new SkuDetails(json);
                    inventory.skuDetails.put(d.sku, d);
                }
            } catch (org.json.JSONException e) {
                throw new BillingException(-1002, "Error parsing JSON response", e);
            }
        }
    }

    /** Has the purchase server check the signed data; the callback runs on the main thread. */
    public final void verify(final String signedData, final String signature, final String orderHash, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A blocking server call, which is why it runs on a worker thread.
                final boolean valid = server.verifySignature(signedData, signature, orderHash);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onVerified(valid);
                    }
                });
            }
        }).start();
    }

    /** Starts the store's buy screen; without one the purchase ends at once through onPurchaseComplete. */
    public final void purchase(ActivityHost activity, String sku, String type, String payload) {
        BillingResult failure;
        IInAppBillingService s = service;
        if (s == null) {
            failure = new BillingResult(-1001, "Billing service unavailable");
        } else {
            Bundle buy = s.getBuyIntent(API_VERSION, context.getPackageName(), sku, type, payload);
            int code = buy.getInt("RESPONSE_CODE");
            PendingIntent intent = buy.getParcelable("BUY_INTENT");
            // A zero code and a buy intent are both required; without them no screen is started.
            if (code == 0 && intent != null) {
                // Saved only when the screen is about to start, so handleActivityResult can build
                // the purchase and hash its payload.
                pendingSku = sku;
                pendingType = type;
                pendingPayload = payload;
                try {
                    activity.startIntentSenderForResult(intent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
                    return;
                } catch (android.content.IntentSender.SendIntentException e) {
                    failure = new BillingResult(-1004, "Failed to send intent.");
                }
            } else {
                // Response code 1 is reported as -1005, the same code handleActivityResult gives a
                // cancelled screen; any other code passes through unchanged.
                failure = new BillingResult(code == 1 ? -1005 : code, "Unable to buy item");
            }
        }
        // Every failure path ends here, and the purchase passed to the listener is null.
        listener.onPurchaseComplete(failure, null);
    }

    /** Takes the buy screen's result; false when the request code is not the purchase's. */
    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        if (data == null) {
            listener.onPurchaseComplete(new BillingResult(-1002, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE reads as 0.
        int code = data.getIntExtra("RESPONSE_CODE", 0);
        String signedData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // resultCode -1 is the OK result. Example: the user backs out, resultCode is 0, giving
        // -1005; the screen returns OK with code 6, giving -1006.
        if (resultCode != -1 || code != 0) {
            listener.onPurchaseComplete(new BillingResult(code == 1 || resultCode == 0 ? -1005 : -1006, "Purchase failed"), null);
            return true;
        }
        final Purchase purchase;
        try {
            // Uses the type stored by purchase; a parse failure, from JSON or from a null pointer,
            // ends the purchase with -1002.
            purchase = new Purchase(pendingType, signedData, signature);
        } catch (org.json.JSONException | NullPointerException e) {
            listener.onPurchaseComplete(new BillingResult(-1002, "Failed to parse purchase data."), null);
            return true;
        }
        // Tells the listener a check is under way before the asynchronous verify starts.
        listener.markVerifying();
        // The server compares against a hash of the stored payload, not the payload itself.
        verify(signedData, signature, Purchase.hash(pendingPayload), new Callback() {
            @Override
            public void onVerified(boolean valid) {
                // Even a failed check reports the parsed purchase, with code -1003.
                listener.onPurchaseComplete(valid ? new BillingResult(0, "Success")
                        : new BillingResult(-1003, "Signature verification failed for sku " + pendingSku), purchase);
            }
        });
        // Returns true whenever the request code matches, whatever the outcome of the purchase.
        return true;
    }

    /** Consumes the purchases in order, stopping at the first failure, and reports once through onConsumeFinished. */
    public final void consume(final List<Purchase> purchases) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Purchase last = null;
                // With an empty list the report is this success result with a null purchase.
                BillingResult result = new BillingResult(0, "Nothing to consume");
                for (Purchase p : purchases) {
                    last = p;
                    IInAppBillingService s = service;
                    // If the service is lost in mid-loop, that purchase gets -1001 and the loop
                    // stops.
                    int code = s == null ? -1001 : s.consumePurchase(API_VERSION, context.getPackageName(), p.token);
                    result = code == 0 ? new BillingResult(0, "Successful consume of sku " + p.sku)
                            : new BillingResult(code, "Error consuming sku " + p.sku);
                    if (code != 0) {
                        break;
                    }
                }
                // The last purchase tried: the one that failed, or the final one when all of them
                // succeeded.
                final Purchase purchase = last;
                final BillingResult res = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, res);
                    }
                });
            }
        }).start();
    }

    private void log(String msg) {
        // Debug output appears only when logEnabled is set.
        if (logEnabled) {
            Log.d(TAG, msg);
        }
    }
}
