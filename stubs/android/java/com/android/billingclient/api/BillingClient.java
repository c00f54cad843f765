// Stand-in for the app store's in-app billing client (the Play Billing Library's BillingClient),
// with just the members that PurchaseActivity calls. The store can't be had: this stand-in lists
// each product id it is asked about under that id, with no price, and answers every purchase
// unpaid (USER_CANCELED). Only test code may install a Checkout that answers otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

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
            details.add(new SkuDetails(sku, sku, "", ""));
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
