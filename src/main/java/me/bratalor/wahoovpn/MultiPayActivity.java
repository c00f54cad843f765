/*
 * Offers payment methods for the Config received in the "config" extra. Each method button
 * launches its payment activity with that Config and the same request code. The Alipay button only
 * works when the "rmbpay" flag in the "wahoo" shared preferences is true. When any payment
 * activity returns RESULT_OK, its "newuser_config" and "newuser_nas" extras are copied into this
 * activity's own result and it finishes. Any other result code leaves it open so the user can
 * choose again.
 */
package me.bratalor.wahoovpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import me.bratalor.wahoovpn.data.Config;

public class MultiPayActivity extends Activity {

    /**
     * Shared by all four launches, so the result handler cannot tell which method was used, and
     * does not need to.
     */
    public static final int REQUEST_PAYMENT = 400;

    private Config config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_pay);

        config = (Config) getIntent().getSerializableExtra("config");

        Button mInappBtn = (Button) findViewById(R.id.pay_inapp);
        Button mPaypalBtn = (Button) findViewById(R.id.pay_paypal);
        Button mStripeBtn = (Button) findViewById(R.id.pay_stripe);
        Button mAlipayBtn = (Button) findViewById(R.id.pay_alipay);

        mInappBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //InApp Purchase
                Intent intentPurchase = new Intent(MultiPayActivity.this, PurchaseActivity.class);
                intentPurchase.putExtra("config", config);
                startActivityForResult(intentPurchase, REQUEST_PAYMENT);
            }
        });

        mPaypalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paypal
                Intent intentPurchase = new Intent(MultiPayActivity.this, PaypalActivity.class);
                intentPurchase.putExtra("config", config);
                startActivityForResult(intentPurchase, REQUEST_PAYMENT);
            }
        });


        mStripeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stripe
                Intent intentPurchase = new Intent(MultiPayActivity.this, StripeActivity.class);
                intentPurchase.putExtra("config", config);
                startActivityForResult(intentPurchase, REQUEST_PAYMENT);
            }
        });

        // Read from the named "wahoo" file rather than from getPreferences, so the value is shared
        // across activities; it defaults to false when the key is absent.
        boolean rmbpay = getSharedPreferences("wahoo", MODE_PRIVATE).getBoolean("rmbpay", false);
        if(rmbpay){
            mAlipayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Alipay
                    Intent intentPurchase = new Intent(MultiPayActivity.this, DxpayActivity.class);
                    intentPurchase.putExtra("config", config);
                    startActivityForResult(intentPurchase, REQUEST_PAYMENT);
                }
            });
        }else{
            // The button stays visible but cannot be clicked when the flag is off.
            mAlipayBtn.setEnabled(false);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case REQUEST_PAYMENT:
                // On RESULT_OK the extras are copied into a fresh Intent under the same keys that
                // LoginActivity returns, so the caller handles both results the same way.
                if (resultCode == RESULT_OK){
                    Config _config = (Config) data.getSerializableExtra("newuser_config");
                    String listSerializedToJson = data.getExtras().getString("newuser_nas");

                    Intent intent = new Intent();
                    intent.putExtra("newuser_config", _config);
                    intent.putExtra("newuser_nas", listSerializedToJson);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            default:
                // Any other request code is passed to the framework's default handling.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
