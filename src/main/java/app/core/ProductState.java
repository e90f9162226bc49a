package app.core;

import android.content.Context;

import com.telteno.ms.settings.ServiceState;

/**
 * Whether the product is in use under a trial, licence or subscription.
 */
public final class ProductState {
    private static final ProductState INSTANCE = new ProductState();

    private ProductState() {
    }

    public static ProductState getInstance(Context context) {
        return INSTANCE;
    }

    public boolean isActive() {
        ServiceState state = SubscriptionManager.getInstance().getServiceState();
        return state == ServiceState.Trial || state == ServiceState.Valid || state == ServiceState.Subscribed;
    }
}
