/*
 * Presents in-app purchase progress for PurchaseFragment. showStatus maps status ids to progress
 * or message dialogs under one tag, and showSkuChoice lists products in ProductListDialogFragment.
 * Picking a product moves the calling PurchaseFragment, found by caller tag, from SELECTING to
 * state 5, hands the SKU to its observer's onPayloadReady and starts the purchase; cancelling
 * moves it to state 1. onPayloadReady here stores the SKU as sourceTag, which showSuccess uses as
 * its tracking label. showFailure posts notifications and showOwned closes the list.
 */
package com.telteno.ms.ui;

import com.telteno.ms.R;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telteno.billing.v3.SkuDetails;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.LinkedList;
import java.util.List;

import junit.framework.Assert;

import app.core.ActivityHost;
import app.core.AppNotifier;
import app.core.BaseDialogFragment;
import app.core.Product;
import app.core.PurchaseFragment;
import app.core.Transaction;

public class BillingUIObserver implements PurchaseFragment.PurchaseObserver {
    private final String successDialogTag = "iab_dialog_success";
    /**
     * Posts the failure notifications chosen in showFailure.
     */
    private final AppNotifier billingHelper = new AppNotifier(MobileSecurityApplication.getAppContext());
    /**
     * Label for the success tracking event; falls back to "unknown" while no SKU has been
     * reported.
     */
    private String sourceTag = null;

    public static class ProductListDialogFragment extends BaseDialogFragment {
        /**
         * Products go into the arguments as a Parcelable array so onCreateView can rebuild the
         * list, also after recreation; callerTag names the PurchaseFragment that receives the
         * choice.
         */
        public static ProductListDialogFragment newInstance(List<SkuDetails> products, String callerTag) {
            ProductListDialogFragment fragment = new ProductListDialogFragment();
            Bundle args = new Bundle();
            SkuDetails[] parcels = new SkuDetails[products.size()];
            args.putParcelableArray("products", products.toArray(parcels));
            args.putString("caller_tag", callerTag);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(1, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.dialog_product_list, container);
            // Each Parcelable is cast back to SkuDetails, so the array must hold only SkuDetails.
            Parcelable[] parcels = getArguments().getParcelableArray("products");
            final List<SkuDetails> products = new LinkedList();
            for (Parcelable p : parcels) {
                products.add((SkuDetails) p);
            }
            ProductListAdapter adapter = new ProductListAdapter(getActivity(), products);
            ListView lv = (ListView) view.findViewById(R.id.list);
            lv.setAdapter(adapter);
            final ProductListDialogFragment fragment = this;
            ((ListView) view.findViewById(R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The list closes before the purchase starts, whichever product was picked.
                    fragment.dismissDialog(false);
                    // The PurchaseFragment is looked up in the host fragment manager by the tag
                    // saved in newInstance.
                    PurchaseFragment uiFragment = (PurchaseFragment) fragment.getHostFragmentManager().findFragmentByTag(fragment.getArguments().getString("caller_tag"));
                    SkuDetails product = (SkuDetails) products.get(position);
                    String sku = product.sku;
                    // The product type is passed as the third purchase argument and the fragment's
                    // own payload as the fourth.
                    String payload = product.type;
                    // With no verifier the pick does nothing further; otherwise the assertion
                    // throws unless the fragment is still SELECTING.
                    if (uiFragment.verifier != null) {
                        Assert.assertTrue(uiFragment.state == PurchaseFragment.State.SELECTING);
                        int purchasingState = PurchaseFragment.State.PURCHASING;
                        uiFragment.state = 5;
                        // The observer learns the SKU before the purchase call, so sourceTag is
                        // set by the time success is reported.
                        uiFragment.observer.onPayloadReady(sku);
                        uiFragment.verifier.purchase(uiFragment.getActivity(), sku, payload, uiFragment.payload);
                    }
                }
            });
            return view;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onDismiss(dialog);
            PurchaseFragment fragment = (PurchaseFragment) getHostFragmentManager().findFragmentByTag(getArguments().getString("caller_tag"));
            Assert.assertTrue(fragment.state == PurchaseFragment.State.SELECTING);
            int idleState = PurchaseFragment.State.IDLE;
            fragment.state = 1;
        }
    }

    /**
     * Adapter rendering each SkuDetails as a row with its title and description.
     */
    static class ProductListAdapter extends ArrayAdapter<SkuDetails> {
        private final Context context;
        private final List<SkuDetails> items;

        class ViewHolder {
            private ProductListAdapter outerAdapter = ProductListAdapter.this;
            TextView subtitleView;
            TextView titleView;

            ViewHolder(View v) {
                this.titleView = (TextView) v.findViewById(R.id.title);
                this.subtitleView = (TextView) v.findViewById(R.id.text);
            }
        }

        public ProductListAdapter(Context context, List<SkuDetails> items) {
            super(context, R.layout.product_item, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated and given a ViewHolder in their tag; recycled rows reuse it
            // instead of looking up the TextViews again.
            if (convertView == null) {
                convertView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.product_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            SkuDetails item = (SkuDetails) this.items.get(position);
            holder.titleView.setText(item.title);
            holder.subtitleView.setText(item.description);
            return convertView;
        }
    }

    @Override
    public final void showStatus(int messageId, ActivityHost host) {
        switch (messageId) {
            case 0:
                AppDialog.showProgressDialog(6, "iab_dialog_purchase", host, null);
                return;
            case 1:
                AppDialog.showMessageDialog(108, null, "iab_dialog_purchase", host, null);
                return;
            case 2:
                AppDialog.showMessageDialog(111, null, "iab_dialog_purchase", host, null);
                return;
            case 3:
                AppDialog.showMessageDialog(109, null, "iab_dialog_purchase", host, null);
                return;
            case 4:
                AppDialog.showProgressDialog(7, "iab_dialog_purchase", host, null);
                return;
            case 5:
                AppDialog.showMessageDialog(110, null, "iab_dialog_purchase", host, null);
                return;
            default:
                return;
        }
    }

    @Override
    public final void showProgress(ActivityHost host) {
        // Closes whatever dialog showStatus left under the shared tag.
        AppDialog.dismissDialog("iab_dialog_purchase", host);
    }

    @Override
    public final void showSkuChoice(Product uiFragment, List<SkuDetails> products, String callerTag) {
        // The list dialog is added through a transaction, and its fields are set the way the
        // dialog tracks its own shown and dismissed state, with the back stack id taken from
        // commit.
        Transaction transaction = uiFragment.beginTransaction();
        BaseDialogFragment fragment = ProductListDialogFragment.newInstance(products, callerTag);
        // Shows the dialog through the transaction, keeping the dialog's own bookkeeping in step
        fragment.dismissed = false;
        fragment.shownByMe = true;
        transaction.add(fragment, "ProductListDialogFragment");
        fragment.viewDestroyed = false;
        fragment.backStackId = transaction.commit();
    }

    @Override
    public final void showSuccess(final ActivityHost host, String payload) {
        // A null payload skips the success dialog: the status dialog is closed and the account
        // page opens with language parameters appended.
        if (payload == null) {
            AppDialog.dismissDialog("iab_dialog_purchase", host);
            String translatedUrl = UiHelper.appendLanguageParams("https://account.example/iframe/-sso/app/");
            UiHelper.openUrl(host, translatedUrl);
            return;
        }
        // When the success dialog reports back, the host class is started again with
        // FLAG_ACTIVITY_CLEAR_TOP and intent_purchase_success set, which brings an existing
        // instance to the top and clears activities above it.
        AppDialog.showIconDialog(605, "iab_dialog_success", host, new AppDialog.IDialogListener() {
            @Override
            public void onResult(int result, String dialogTag) {
                if ("iab_dialog_success".equals(dialogTag)) {
                    Intent refresh = new Intent(host, host.getClass());
                    refresh.putExtra("intent_purchase_success", true);
                    refresh.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    host.startActivity(refresh);
                }
            }

            @Override
            public void onItemSelected(int listResourceId, String dialogTag) {
            }
        });
        TrackingHelper.getInstance().onEvent(20, this.sourceTag == null ? "unknown" : this.sourceTag);
    }

    @Override
    public final void showFailure(int errorCode) {
        switch (errorCode) {
            case 1:
                this.billingHelper.createBrowsingNotification(-32);
                return;
            case 2:
                this.billingHelper.createBrowsingNotification(-31);
                return;
            case 3:
                this.billingHelper.createBrowsingNotification(-33);
                return;
            default:
                return;
        }
    }

    @Override
    public final void showOwned(Product uiFragment) {
        ((BaseDialogFragment) uiFragment.findFragmentByTag("ProductListDialogFragment")).dismissDialog(false);
    }

    @Override
    public final void onPayloadReady(String payload) {
        this.sourceTag = payload;
    }
}
