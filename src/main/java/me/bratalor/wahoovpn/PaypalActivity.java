/*
 * Fetches the product list with a "GetProducts" request and lets the user pay for one item through
 * the PayPal SDK's PaymentActivity. It then reports the confirmation to the server with
 * "PaypalConfirm". onCreate starts PayPalService with the configuration before requesting
 * products. The list click listener is attached, and readyToPurchase set, only after a successful
 * product reply. The chosen product id waits in selectItem until the confirmation request is
 * built. On server success the refreshed Config gets its local expiration and is set as a
 * RESULT_OK result under the same keys LoginActivity uses; a dialog then shows, and its OK button
 * finishes the activity.
 */
package me.bratalor.wahoovpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import me.bratalor.wahoovpn.Adapter.VpnPurchaseAdapter;
import me.bratalor.wahoovpn.data.Config;
import me.bratalor.wahoovpn.data.NAS;
import me.bratalor.wahoovpn.data.VPNProduct;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaypalActivity extends Activity {

    private static final String TAG = PaypalActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance; the same object is given to the service and to
     * each PaymentActivity launch.
     */
    private static PayPalConfiguration paypalConfig;
    /**
     * Product id of the last clicked item. It is set before PaymentActivity starts and read when
     * the confirmation request is built.
     */
    private static String selectItem;
    private VpnPurchaseAdapter mListAdapter;
    /**
     * Starts empty and is replaced by the server's list; the adapter and the click handler both
     * read this field.
     */
    private List<VPNProduct> mVPNProducts = new ArrayList<>();
    /**
     * Only true after the product list has loaded, so clicks are ignored until then.
     */
    private boolean readyToPurchase = false;
    private Config config;
    private double RMB_rate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paypal);

        config = (Config) getIntent().getSerializableExtra("config");

        // Production environment; the client id must match the one the PayPal SDK expects for live
        // payments.
        paypalConfig = new PayPalConfiguration()
                .environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
                .clientId("YOUR_PAYPAL_CLIENT_ID");

        Intent intent = new Intent(this, PayPalService.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, paypalConfig);
        startService(intent);
        GetProduct();
    }

    @Override
    public void onDestroy() {
        // Stops the PayPal service started in onCreate, so it does not outlive this screen.
        stopService(new Intent(this, PayPalService.class));
        super.onDestroy();
    }

    private void GetProduct() {
        ApiService api = ApiClient.getApiService();

        String api_method = "GetProducts";
        JSONObject jsonObject = new JSONObject();
        JSONObject apiData = new JSONObject();

        String uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            jsonObject.accumulate("api_method", api_method);
            jsonObject.accumulate("api_id", "YOUR_API_ID");
            jsonObject.accumulate("api_key", "YOUR_API_KEY");

            apiData.accumulate("uuid",uuid);
            jsonObject.accumulate("api_data", apiData);

        }catch (Throwable e){
            Log.d(TAG,"create jason error:"+ e.getMessage());
        }
        Log.d(TAG,jsonObject.toString());
        Call<GetProducts_Response> call = api.GetProducts(jsonObject.toString());
        call.enqueue(new Callback<GetProducts_Response>() {
            @Override
            public void onResponse(Call<GetProducts_Response> call, Response<GetProducts_Response> response) {
                // The log label says loginUser, but this is the GetProducts reply.
                Log.d(TAG, "loginUser Status Code = " + response.code());
                if (response.isSuccessful()){
                    Log.d(TAG, "IsError: " + response.body().getIsError() + "ErrorMessage " + response.body().getErrorMessage());
                    if (!response.body().getIsError()) {
                        RMB_rate = response.body().getResponseData().getRMB_rate();
                        mVPNProducts = response.body().getResponseData().getVPNProducts();
                        // The empty-list label is hidden only on success; after a failure it stays
                        // visible and the list has no click listener.
                        TextView mEmptyList = (TextView) findViewById(R.id.paypal_list_empty);
                        mEmptyList.setVisibility(View.GONE);
                        mListAdapter = new VpnPurchaseAdapter(PaypalActivity.this, R.layout.purchase_list_item, mVPNProducts);
                        ListView vpnProductList = (ListView) findViewById(R.id.paypal_list);
                        vpnProductList.setAdapter(mListAdapter);

                        vpnProductList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                                if (readyToPurchase) {
                                    VPNProduct item = mVPNProducts.get(position);
                                    Resources res = getResources();
                                    // Product title is the name of a string resource
                                    String productName = res.getString(res.getIdentifier(item.getTitle(), "string", getPackageName()));
                                    selectItem = item.getProductId();
                                    // Wraps the double price in a BigDecimal rounded to 16
                                    // significant digits (DECIMAL64). For example, 9.99 becomes
                                    // 9.990000000000000. The currency is always USD and the intent
                                    // is an immediate sale.
                                    PayPalPayment payment = new PayPalPayment(new BigDecimal(item.getPriceValue().doubleValue(), MathContext.DECIMAL64), "USD", productName,
                                            PayPalPayment.PAYMENT_INTENT_SALE);

                                    Intent intent = new Intent(PaypalActivity.this, PaymentActivity.class);

                                    intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, paypalConfig);
                                    intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);

                                    // Request code 0; onActivityResult ignores the request code
                                    // and only looks at the result code.
                                    startActivityForResult(intent, 0);
                                }
                            }
                        });
                        readyToPurchase = true;
                    }
                }
            }

            @Override
            public void onFailure(Call<GetProducts_Response> call, Throwable t) {
                Log.d(TAG, "Error "+ t);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Only a non-null confirmation is sent on to the server; a RESULT_OK without one does
            // nothing.
            PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
            if (confirm != null) {
                try {
                    Log.i(TAG, confirm.toJSONObject().toString(4));
                    PaypalConfirm(confirm);
                } catch (JSONException e) {
                    Log.e(TAG, "an extremely unlikely failure occurred: ", e);
                }
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED) {
            Log.i(TAG, "The user canceled.");
        }
        else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
            Log.i(TAG, "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
        }
    }

    /**
     * Sends the username and email from the Config received at launch, the PayPal confirmation
     * JSON and selectItem to the server as a "PaypalConfirm" request.
     */
    private void PaypalConfirm(PaymentConfirmation confirm) {
        ApiService api = ApiClient.getApiService();

        String api_method = "PaypalConfirm";
        JSONObject jsonObject = new JSONObject();
        JSONObject apiData = new JSONObject();

        try {
            jsonObject.accumulate("api_method", api_method);
            jsonObject.accumulate("api_id", "YOUR_API_ID");
            jsonObject.accumulate("api_key", "YOUR_API_KEY");

            apiData.accumulate("username",config.getUsername());
            apiData.accumulate("email",config.getEmail());
            apiData.accumulate("confirm",confirm.toJSONObject());
            apiData.accumulate("productId",selectItem);

            jsonObject.accumulate("api_data", apiData);

        }catch (Throwable e){
            Log.d(TAG,"create jason error:"+ e.getMessage());
        }
        Log.d(TAG,jsonObject.toString());
        Call<PaypalConfirm_Response> call = api.PaypalConfirm(jsonObject.toString());
        call.enqueue(new Callback<PaypalConfirm_Response>() {
            @Override
            public void onResponse(Call<PaypalConfirm_Response> call, Response<PaypalConfirm_Response> response) {
                Log.d(TAG, "PaypalConfirm_Response Status Code = " + response.code());
                if (response.isSuccessful()){
                    Log.d(TAG, "IsError: " + response.body().getIsError() + "ErrorMessage " + response.body().getErrorMessage());
                    if (!response.body().getIsError()) {
                        // Replaces the launch Config with the server's updated one, and
                        // ExpirationLocal then works on this new object.
                        config = response.body().getResponseData().getConfig();
                        List<NAS> AllNas = response.body().getResponseData().getNas();
                        ExpirationLocal();

                        //Return value
                        Intent intent = new Intent();
                        intent.putExtra("newuser_config", config);

                        String listSerializedToJson = new Gson().toJson(AllNas);
                        intent.putExtra("newuser_nas", listSerializedToJson);
                        // The result is set before the dialog appears, so it is in place whenever
                        // the activity finishes.
                        setResult(RESULT_OK, intent);

                        // Appends the converted local expiration to the success text and shows it
                        // in the dialog that closes this activity.
                        VpnPurchaseSuccess(getString(R.string.purchase_success) + config.getLocalExpiration());

                    }else {
                        // The same toast covers a server error flag and a non-2xx status; the
                        // activity stays open.
                        Toast.makeText(PaypalActivity.this, R.string.purchase_error, Toast.LENGTH_LONG).show();
                    }
                }else {
                    Toast.makeText(PaypalActivity.this, R.string.purchase_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<PaypalConfirm_Response> call, Throwable t) {
                // A network failure is only logged; the user sees no message.
                Log.d(TAG, "Error "+ t);
            }
        });
    }

    /**
     * Same conversion as in LoginActivity: Shanghai-time "dd MMM yyyy HH:mm" becomes device-local
     * "yyyy-MM-dd HH:mm". It reads the expiration from the config field, sets the expired flag
     * against the current time, and stores null as the local expiration when parsing fails.
     */
    private void ExpirationLocal(){
        String expiration = config.getExpiration();
        String toDisplay = null;
        Date localDate;
        try {
            SimpleDateFormat serverTimeFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);
            serverTimeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            Date inputDate = serverTimeFormat.parse(expiration);
            Log.d(TAG, serverTimeFormat.format(inputDate));

            SimpleDateFormat localTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            localTimeFormat.setTimeZone(TimeZone.getDefault());
            toDisplay = localTimeFormat.format(inputDate);

            localDate = localTimeFormat.parse(toDisplay);
            if(localDate.before(new Date())){
                config.setExpired(true);
            }else{
                config.setExpired(false);
            }
            Log.d(TAG, toDisplay);
        }catch (Throwable e){
            Log.d(TAG, "Create Date error: " + e.getMessage());
        }
        config.setLocalExpiration(toDisplay);
    }

    /**
     * Error dialog with one OK button; close decides whether pressing OK also finishes the
     * activity.
     */
    private void PurchaseErrorDialog(int messageId, final Boolean close) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.purchase_error_dialog)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(close) {
                            finish();
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Shows the success text; pressing the positive button finishes the activity, which returns
     * the result set before it.
     */
    private void VpnPurchaseSuccess(String successMsg) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_purchase)
                .setMessage(successMsg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        PaypalActivity.this.finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();

    }
}
