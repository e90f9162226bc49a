/*
 * Runs an in-app purchase flow as a retained Android fragment that owns a BillingClient and
 * reports its steps to a PurchaseObserver. create packs the server and observer settings into
 * arguments. onActivityCreated turns them into a PurchaseServer, an observer instance and a
 * started client. The Listener callbacks then move the int state field from IDLE through
 * REQUESTED, CHECKING, PURCHASING or SELECTING, AWAITING_RESULT and CONSUMING back to IDLE, and
 * each callback asserts the state it expects, so they must arrive in that order. Outcomes that
 * arrive while the fragment is paused set flags that onResume replays to the observer.
 */
package app.core;

import android.os.Bundle;

import com.telteno.billing.v3.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class PurchaseFragment extends BaseFragment implements BillingClient.Listener {
	/**
	 * Receives the visible side of the flow; the int arguments are status or failure codes chosen
	 * in the callbacks below, and it is instantiated by reflection, so implementations need an
	 * accessible no-argument constructor.
	 */
	static public interface PurchaseObserver {

		void showProgress(ActivityHost attachTo);

		void showStatus(int status, ActivityHost attachTo);

		void showSkuChoice(Product product, List<SkuDetails> details, String app_ad_type);

		void showFailure(int reason);

		void showSuccess(ActivityHost attachTo, String token);

		void onPayloadReady(String uuid);

		void showOwned(Product product);
	}
 
    /**
     * Always selects server type 2 and leaves payload, oneidtoken and subscriptions unset; the
     * observer travels as a Class, which is Serializable and so fits in the Bundle, and is
     * instantiated later.
     */
    public static final PurchaseFragment create(String url, String appid, Class<? extends PurchaseObserver> obsClass, String uuid) {

    	Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("type", 2);
        args.putString("appid", appid);
        args.putString("payload", null);
        args.putSerializable("observer", obsClass);
        args.putString("oneidtoken", null);
        args.putBoolean("enablesubscriptions", false);
        args.putString("uuid", uuid);
        // This key spelling must match the one read in onActivityCreated.
        args.putBoolean("enablellog",true);       
        
        PurchaseFragment fragment = new PurchaseFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Starts as the argument value and is replaced by the uuid in beginVerification; it is hashed
     * for subscription verification and passed to purchases.
     */
    public String payload;
	public PurchaseObserver observer;
    public BillingClient verifier;

    /**
     * Set by onResume and cleared by onPause; decides whether an outcome is shown now or deferred.
     */
    private boolean resumed;
    /**
     * Set when a purchase enters AWAITING_RESULT and cleared when it fails or is consumed; if
     * still set, onResume shows status 4.
     */
    private boolean resultPending;
    /**
     * Set when an outcome arrives while paused; onResume then calls showProgress once.
     */
    private boolean deferredResult;
    private boolean logEnabled;

    /**
     * Constants run consecutively from 1, so state - 1 indexes VALUES; onSaveInstanceState and
     * onActivityCreated rely on that mapping.
     */
    public final static class State {
    	protected State() {}
    	
    	public static final int IDLE = 1;
    	public static final int REQUESTED = 2;
    	public static final int CHECKING = 3;
    	public static final int SELECTING = 4;
    	public static final int PURCHASING = 5;
    	public static final int AWAITING_RESULT = 6;
    	public static final int CONSUMING = 7;

    	private static final int[] VALUES = {IDLE, REQUESTED, CHECKING, SELECTING, PURCHASING, AWAITING_RESULT, CONSUMING};

    	public static int[] values() {
    		// Returns a copy so callers cannot change the shared table.
    		return VALUES.clone();
    	}
    }
    
	public int state;
    private final String stateKey = "state";

    public PurchaseFragment() {
		super();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its client and state, across activity recreation.
        setRetainInstance(true);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        logEnabled = getArguments().getBoolean("enablellog");
        // Any reflection failure, such as a missing public no-argument constructor, is rethrown
        // unchecked and stops setup.
        Class<? extends PurchaseObserver> obsClass = (Class<? extends PurchaseObserver>)getArguments().getSerializable("observer");
        try {
            observer = obsClass.newInstance();
        } catch (Exception ex) {
            throw new RuntimeException (ex);
        }
        payload = getArguments().getString("payload");
        final String url = getArguments().getString("url");
        final int type = getArguments().getInt("type");
        final String appid = getArguments().getString("appid");
        final String oneidtoken = getArguments().getString("oneidtoken");
        final String uuid = getArguments().getString("uuid");
        final boolean enableSubscriptions = getArguments().getBoolean("enablesubscriptions");
        
        PurchaseServer server = PurchaseServer.createServer(url, type, appid, oneidtoken, uuid);
        server.logEnabled = logEnabled;

        // After recreation the observer sees progress, or the owned product if the flow was
        // selecting; e.g. a saved 3 maps to values()[3], which is SELECTING.
        if (savedInstanceState != null) {
            // The state is saved as a zero-based index.
            final int savedState = State.values()[savedInstanceState.getInt(stateKey)];
            switch (savedState) {
            case State.IDLE:
            case State.REQUESTED:
            case State.CHECKING:
            case State.PURCHASING:
            case State.AWAITING_RESULT:
            case State.CONSUMING:
                observer.showProgress(getActivity());
                break;
            case State.SELECTING:
            	observer.showOwned(getProduct());
                break;
            }
        }
        
        // The flow itself always restarts from IDLE, whatever state was restored above.
        state = State.IDLE;
        
        verifier = new BillingClient(getActivity(), this, server);
        verifier.logEnabled = logEnabled;
        verifier.enableSubscriptions = enableSubscriptions;
        // The payload is null here when the fragment was built through create.
        verifier.start(payload);
    }

    /**
     * Only one flow runs at a time: calls are ignored until the client exists and the state is
     * IDLE.
     */
    public final void beginVerification(String uuid) {    	
    	if (verifier == null) return;    	

        if (state != State.IDLE) {
            return;
        }
        
        payload = uuid;
        state = State.REQUESTED;

        observer.showStatus(0, getActivity());
        verifier.queryInventory();
    }

    @Override
    public final void onToken(String uuid) {
    	// A null token starts nothing.
    	if (uuid != null) {
    		beginVerification(uuid);
    	}
    }

    @Override
    public final void onOwnedResult(BillingResult result, List<String> owned) {
    	if (verifier == null) return;
    	
        // Expects beginVerification to have set REQUESTED.
        Assert.assertTrue (state == State.REQUESTED);
        boolean success = (result.code == 0);
        if (!success) {
            state = State.IDLE;
            if (resumed) {
                observer.showProgress(getActivity());
                observer.showStatus(1, getActivity());
            } else 
                deferredResult = true;
            return;
        }
        // No owned SKUs ends the flow at once as a success with a null token.
        if (owned.isEmpty()) {
            state = State.IDLE;
            observer.showSuccess(getActivity(), null);
            return;
        }

        state = State.CHECKING;
        // The chooser is an inner instance of the client built over the owned SKUs, and it starts
        // only if the client's service is already set.
        verifier.skuChooser = verifier.new SkuChooser(owned);
        if (verifier.service != null) {
            verifier.skuChooser.start();
        }
    }

    @Override
    public final void onInventory(BillingResult result, Inventory inventory) {
    	if (verifier == null) return;
        // A flow already reset to IDLE ignores a late inventory.
        if (state == State.IDLE) return;
        Assert.assertTrue (state == State.CHECKING);
        boolean success = (result.code == 0);
        if (!success) {
            if (resumed) {
                observer.showProgress(getActivity());
            	  final int errCode = result.code;
                  // -1003 maps to status 3, -1011 to status 5 and any other error to status 1.
                  if (errCode == -1003) {
                      observer.showStatus(3, getActivity());
                  } else  if (errCode == -1011) {
                      observer.showStatus(5, getActivity());
                  } else {
                      observer.showStatus(1, getActivity());
                  }
                state = State.IDLE;
            } else 
                deferredResult = true;
            state = State.IDLE;
            return;
        }

        // Items owned.
        List<Purchase> toConsume = new ArrayList<Purchase>();
        List<Purchase> moduleList = new ArrayList<Purchase>(inventory.purchases.values());
        for (final Purchase purchase : moduleList) {        	
        	// Only the first subscription found is handled: it is sent for verification with the
        	// payload hash and the method returns, leaving the other purchases unprocessed in this
        	// call.
        	if (purchase.type.equals("subs")) {
        		// Check if verified on server
                final String orderHash = Purchase.hash(payload);
                final String signedHash = Purchase.hash(purchase.orderId);
                state = State.PURCHASING;
                // markVerifying asserts PURCHASING, so the state is set just before; it moves to
                // AWAITING_RESULT, and VerificationCallback later reports back through
                // onPurchaseComplete.
                markVerifying();
                verifier.verify(purchase.signedData, purchase.signature, orderHash, new VerificationCallback(this, purchase));
                return;
        	} else {
        		toConsume.add(purchase);
        	}
        }

        // Non-subscription purchases are consumed together before any new purchase is offered.
        if (toConsume.size() > 0) {
            state = State.CONSUMING;
            verifier.consume(toConsume);
            return;
        }
        
        // Sked details available.
        if (resumed) {
            observer.showProgress(getActivity());
            List<SkuDetails> details = new ArrayList<SkuDetails>(inventory.skuDetails.values());
            // Zero details shows status 2, one detail is bought directly without a choice, and two
            // or more go to SELECTING with the fragment tag as the third argument.
            if (details.size() == 0) {
                observer.showStatus(2, getActivity());
                state = State.IDLE;
                return;
            }
            if (details.size() == 1) {
                state = State.PURCHASING;
                observer.onPayloadReady(details.get(0).sku);
                verifier.purchase(getActivity(), details.get(0).sku, details.get(0).type, payload);
                return;            	
            }
            state = State.SELECTING;
            observer.showSkuChoice(getProduct(),
            		new ArrayList<SkuDetails>(inventory.skuDetails.values()),
            		getTag());
            return;
        } else 
            deferredResult = true;
        // While paused the inventory is dropped and the flow returns to IDLE.
        state = State.IDLE;
    }

    @Override
    public final void onPurchaseComplete(BillingResult result, Purchase purchase) {
    	if (verifier == null) return;
    	
        // A purchase started from onInventory arrives in PURCHASING; one that went through
        // markVerifying arrives in AWAITING_RESULT.
        Assert.assertTrue (state == State.PURCHASING || state == State.AWAITING_RESULT);
        boolean success = (result.code == 0);
        if (!success) {
            if (state == State.AWAITING_RESULT) {
                if (resumed) { 
                    observer.showProgress(getActivity());
                } else {
                    deferredResult = true;
                }
            }
            
            // A resumed fragment shows a status and a paused one a failure reason: -1005 gives 7
            // or 4, -1003 gives 3 or 3, anything else 1 or 2.
            switch(result.code) {
			case -1005:
				if (resumed) 
					observer.showStatus(7, getActivity()); 
				else
					observer.showFailure(4);
				break;
			case -1003:
				if (resumed) 
					observer.showStatus(3, getActivity()); 
				else
					observer.showFailure(3);
				break;				
			default:
    	        if (resumed) 
    	            observer.showStatus(1, getActivity()); 
    	        else 
    	        	observer.showFailure(2);    	        
    	        	break;
            }
            resultPending = false;
            state = State.IDLE;
            return;
        }

        state = State.CONSUMING;
        // Subscriptions skip consumption and finish through onConsumeFinished with a success
        // result, which asserts CONSUMING, so the state is set first.
        if (purchase != null && purchase.type.equals("subs")) {
            // Subscriptions are not consumed.
            this.onConsumeFinished(purchase, new BillingResult(0, "Don't consume 'subs' item."));
            return;
        }
        // Consumes just this one purchase.
        List<Purchase> consume_list = new ArrayList<Purchase>();
        consume_list.add(purchase);
        verifier.consume(consume_list);
    }

    @Override
    public final void onConsumeFinished(Purchase purchase, BillingResult result) {
    	if (this.verifier == null) return;
        Assert.assertTrue( state == State.CONSUMING);
        // Every consume result ends the flow and clears the pending marker.
        resultPending = false;
        state = State.IDLE;
        if (resumed) {
            observer.showProgress(getActivity());
        } else {
            deferredResult = true;
        }
        boolean success = (result.code == 0);
        if (!success) {
            if (resumed) 
                observer.showStatus(1, getActivity()); 
            else 
            	observer.showFailure(2);   
            return;
        }
        // Success while paused reaches the observer as showFailure(1) instead of a token.
        if (resumed) {
            observer.showSuccess(getActivity(), purchase.token);
        } else { 
        	observer.showFailure(1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        
        // Replays in order: status 4 for a purchase still awaiting its result, then one
        // showProgress for outcomes deferred while paused.
        if (resultPending) {
            resultPending = false;
        	observer.showStatus(4, getActivity());
        }
        if (deferredResult) {
            deferredResult = false;
            observer.showProgress(getActivity());
        }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	resumed = false;
    }

    @Override
    public final void markVerifying() {
    	if (this.verifier == null) return;
    	// Valid only in PURCHASING, which onInventory sets just before calling it.
    	Assert.assertTrue (state == State.PURCHASING);
        state = State.AWAITING_RESULT;
		resultPending = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the zero-based index; e.g. CONSUMING (7) is saved as 6 and restored through
        // values()[6].
        outState.putInt(stateKey, state - 1);
    }
}
