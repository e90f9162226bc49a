package app.core;

/**
 * Passes the verification outcome to the owner's onPurchaseComplete with the same purchase.
 */
final class SignatureCallback implements BillingClient.Callback {
    private PurchaseFlow owner;
    private Purchase purchase;

    SignatureCallback(PurchaseFlow owner, Purchase purchase) {
        this.owner = owner;
        this.purchase = purchase;
    }

    @Override
    public final void onVerified(boolean valid) {
        if (valid) {
            this.owner.onPurchaseComplete(new BillingResult(0, "Success"), this.purchase);
            return;
        }
        PurchaseFlow purchaseFlow = this.owner;
        // A nonzero code here makes onPurchaseComplete report null.
        BillingResult billingResult = new BillingResult(-1003, "Signature verification failed for sku " + this.purchase.sku);
        purchaseFlow.onPurchaseComplete(billingResult, this.purchase);
    }
}
