// Stand-in for the app store's in-app billing client (the Play Billing Library's BillingClient),
// with just the members that PurchaseActivity calls. The store can't be had: this stand-in keeps a
// small catalogue of its own (the store's data), lists the ids it is asked about that the catalogue
// holds, with their title, price and currency, leaves out the others, and answers every purchase
// unpaid (USER_CANCELED). Only test code may install a Checkout that answers otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    /** Answers a purchase with the purchases made, or null when nothing was paid. */
    public interface Checkout {
        List<Purchase> pay(BillingFlowParams params);
    }

    /** The store's answer to purchases; null is this stand-in's own answer, unpaid. Set only by tests. */
    public static volatile Checkout checkout;

    /** The store's catalogue: each product by its id, with its title, price text and currency code. */
    private static final Map<String, SkuDetails> CATALOGUE = Map.of(
            "vpn_1month", new SkuDetails("vpn_1month", "VPN time, 1 month", "4.99", "USD"),
            "vpn_3months", new SkuDetails("vpn_3months", "VPN time, 3 months", "12.99", "USD"),
            "vpn_12months", new SkuDetails("vpn_12months", "VPN time, 12 months", "39.99", "USD"));

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        handler.removeCallbacksAndMessages(null);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            SkuDetails listed = CATALOGUE.get(sku);
            if (listed != null) {
                details.add(listed);
            }
        }
        handler.post(new Runnable() {
            public void run() {
                responseListener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        Checkout store = checkout;
        final List<Purchase> purchases = store == null ? null : store.pay(params);
        handler.post(new Runnable() {
            public void run() {
                if (purchases == null) {
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                } else {
                    listener.onPurchasesUpdated(BillingResponse.OK, purchases);
                }
            }
        });
        return BillingResponse.OK;
    }
}
