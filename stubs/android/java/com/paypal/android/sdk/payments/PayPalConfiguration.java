// Stand-in for the PayPal Android SDK's PayPalConfiguration (a billing service that is not rebuilt):
// the environment and client id that PaypalActivity hands to PayPalService and PaymentActivity.
package com.paypal.android.sdk.payments;

import java.io.Serializable;

public class PayPalConfiguration implements Serializable {

    public static final String ENVIRONMENT_PRODUCTION = "live";

    private String environment;
    private String clientId;

    public PayPalConfiguration environment(String environment) {
        this.environment = environment;
        return this;
    }

    public PayPalConfiguration clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }
}
