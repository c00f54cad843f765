// Stand-in for the PayPal Android SDK's PayPalPayment (a billing service that is not rebuilt):
// the amount, currency, description and intent of one payment.
package com.paypal.android.sdk.payments;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;

public class PayPalPayment implements Serializable {

    public static final String PAYMENT_INTENT_SALE = "sale";

    final BigDecimal amount;
    final String currencyCode;
    final String shortDescription;
    final String paymentIntent;

    public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String paymentIntent) {
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.shortDescription = shortDescription;
        this.paymentIntent = paymentIntent;
    }

    JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("amount", amount.toPlainString());
        json.put("currency_code", currencyCode);
        json.put("short_description", shortDescription);
        json.put("intent", paymentIntent);
        return json;
    }
}
