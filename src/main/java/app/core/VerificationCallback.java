/*
 * Turns a server verification result into onPurchaseComplete for the purchase being checked:
 * success becomes code 0 and failure code -1003, which the fragment shows as status 3 or failure
 * reason 3.
 */
package app.core;

final class VerificationCallback implements BillingClient.Callback {
	private PurchaseFragment owner; 
	private Purchase purchase;
	
	VerificationCallback(PurchaseFragment owner, Purchase purchase) {
		this.owner = owner;	
		this.purchase = purchase;	
	}
	
	@Override
	public final void onVerified(boolean success) {
		if (success) {
			BillingResult result = new BillingResult(0, "Success");
	        owner.onPurchaseComplete(result, purchase);  		
		} else {
	        BillingResult result = new BillingResult(
	        		-1003, "Signature verification failed for sku " + purchase.sku);
	        owner.onPurchaseComplete(result, purchase);
		}
	}
}
