// Stand-in for the PayPal Android SDK's PaymentActivity (a billing service that is not rebuilt):
// shows the payment it is given and takes no money, so it always ends with RESULT_CANCELED.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PaymentActivity extends Activity {

    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
    public static final int RESULT_EXTRAS_INVALID = Activity.RESULT_FIRST_USER + 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayPalPayment payment = (PayPalPayment) getIntent().getSerializableExtra(EXTRA_PAYMENT);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView summary = new TextView(this);
        // The SDK's screen lets the user log in and pay; this one only shows text and a cancel
        // button.
        summary.setText(payment.shortDescription + ": " + payment.amount.toPlainString() + " "
                + payment.currencyCode + "\nPayPal is not available: no payment is taken.");
        layout.addView(summary);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
    }
}
