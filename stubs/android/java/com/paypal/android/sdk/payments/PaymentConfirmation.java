// Stand-in for the PayPal Android SDK's PaymentConfirmation (a billing service that is not rebuilt):
// the approved payment that comes back under PaymentActivity.EXTRA_RESULT_CONFIRMATION. The
// stand-in's PaymentActivity never creates one.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentConfirmation implements Parcelable {

    private final String environment;
    private final PayPalPayment payment;
    private final String paymentId;
    private final String state;

    public PaymentConfirmation(String environment, PayPalPayment payment, String paymentId, String state) {
        this.environment = environment;
        this.payment = payment;
        this.paymentId = paymentId;
        this.state = state;
    }

    /**
     * This stub's JSON is flat; the SDK's nests the environment under "client" and the id and
     * state under "response".
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("environment", environment);
        json.put("payment", payment.toJSONObject());
        json.put("id", paymentId);
        json.put("state", state);
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(environment);
        dest.writeSerializable(payment);
        dest.writeString(paymentId);
        dest.writeString(state);
    }

    public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
        @Override
        public PaymentConfirmation createFromParcel(Parcel in) {
            return new PaymentConfirmation(in.readString(), (PayPalPayment) in.readSerializable(),
                    in.readString(), in.readString());
        }

        @Override
        public PaymentConfirmation[] newArray(int size) {
            return new PaymentConfirmation[size];
        }
    };
}
