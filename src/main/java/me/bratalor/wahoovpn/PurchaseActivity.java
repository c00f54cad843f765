/*
 * Runs a staged flow. Once the billing client connects, it fetches the backend's products
 * (GetProducts), asks the store for the details of those ids and lists the matches. A tap launches
 * the store's billing flow, and onPurchasesUpdated sends each purchase to the backend. The
 * backend's reply replaces the config, has its expiration turned into local time and becomes the
 * activity result before a success dialog closes the screen. The progress bar stays up until
 * product loading ends or fails. Requests go through ApiClient, so its base URL must be set before
 * this screen opens.
 */
package me.bratalor.wahoovpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;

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

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sells the backend's products through the app store's in-app billing, and confirms a bought
 * product with the server (CreatePaid). On success the caller gets the new config under
 * "newuser_config" and the server list under "newuser_nas".
 */
public class PurchaseActivity extends Activity implements PurchasesUpdatedListener {

    private static final String TAG = PurchaseActivity.class.getSimpleName();
    private BillingClient billingClient;
    private VpnPurchaseAdapter mListAdapter;
    /**
     * Holds only the products the store recognised. It is replaced on every details reply, and
     * list positions index into it.
     */
    private List<VPNProduct> mVPNProducts = new ArrayList<>();
    /**
     * This becomes true only after the list and its click listener are in place. Taps before that
     * do nothing.
     */
    private boolean readyToPurchase = false;
    /**
     * This arrives as the "config" extra, and CreatePaid reads its username and email. A
     * successful CreatePaid replaces it with the server's config.
     */
    private Config config;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        config = (Config) getIntent().getSerializableExtra("config");
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Each failure path below hides the bar, and so does the product details reply.
        mProgressBar.setVisibility(View.VISIBLE);

        // This activity is the purchases listener, so every billing flow outcome arrives in
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Products are fetched only after the store connects, because QueryInAppProducts
                // needs a ready client.
                if (responseCode == BillingResponse.OK) {
                    GetProduct();
                } else {
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "billing service disconnected");
            }
        });
    }

    @Override
    public void onDestroy() {
        // This ends the store connection opened in onCreate. Billing calls after this point are
        // not valid.
        billingClient.endConnection();
        super.onDestroy();
    }

    private void GetProduct() {
        ApiService api = ApiClient.getApiService();

        String api_method = "GetProducts";
        JSONObject jsonObject = new JSONObject();
        JSONObject apiData = new JSONObject();

        // ANDROID_ID identifies the device to the backend as the uuid inside api_data.
        String uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // The body becomes {api_method, api_id, api_key, api_data:{uuid}}. On a key that is
            // not yet present, accumulate simply sets it.
            jsonObject.accumulate("api_method", api_method);
            jsonObject.accumulate("api_id", "YOUR_API_ID");
            jsonObject.accumulate("api_key", "YOUR_API_KEY");

            apiData.accumulate("uuid", uuid);
            jsonObject.accumulate("api_data", apiData);

        } catch (Throwable e) {
            // A JSON error is only logged, and the request below is still sent with whatever was
            // built.
            Log.d(TAG, "create jason error:" + e.getMessage());
        }
        Log.d(TAG, jsonObject.toString());
        Call<GetProducts_Response> call = api.GetProducts(jsonObject.toString());
        call.enqueue(new Callback<GetProducts_Response>() {
            @Override
            public void onResponse(Call<GetProducts_Response> call, Response<GetProducts_Response> response) {
                Log.d(TAG, "GetProducts Status Code = " + response.code());
                // The list is built only when the HTTP call succeeds and the body's IsError is
                // false. Any other reply just hides the progress bar.
                if (response.isSuccessful() && !response.body().getIsError()) {
                    QueryInAppProducts(response.body().getResponseData().getVPNProducts());
                } else {
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<GetProducts_Response> call, Throwable t) {
                Log.d(TAG, "Error " + t);
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    // Lists the backend's products with the title and price that the store gives for their ids.
    private void QueryInAppProducts(final List<VPNProduct> products) {
        List<String> skuList = new ArrayList<>();
        // The backend's product ids are used as the store's SKU ids, so both catalogs must use the
        // same ids.
        for (VPNProduct product : products) {
            skuList.add(product.getProductId());
        }
        // INAPP asks for one-time products, not subscriptions.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                mProgressBar.setVisibility(View.GONE);
                // The bar is hidden on any reply. A non-OK code or a null list returns before the
                // list is built, and readyToPurchase stays false.
                if (responseCode != BillingResponse.OK || skuDetailsList == null) {
                    return;
                }
                // The list is rebuilt in the store's reply order. For example, backend ids [a, b,
                // c] with store details for c and a give [c, a], and b is dropped.
                mVPNProducts = new ArrayList<>();
                for (SkuDetails details : skuDetailsList) {
                    for (VPNProduct product : products) {
                        if (product.getProductId().equals(details.getSku())) {
                            product.setTitle(details.getTitle());
                            product.setPriceText(details.getPrice());
                            product.setCurrency(details.getPriceCurrencyCode());
                            product.setInap(true);
                            mVPNProducts.add(product);
                        }
                    }
                }
                TextView mEmptyList = (TextView) findViewById(R.id.purchase_list_empty);
                mEmptyList.setVisibility(View.GONE);
                mListAdapter = new VpnPurchaseAdapter(PurchaseActivity.this, R.layout.purchase_list_item, mVPNProducts);
                ListView vpnProductList = (ListView) findViewById(R.id.purchase_list);
                vpnProductList.setAdapter(mListAdapter);

                vpnProductList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                        if (readyToPurchase) {
                            // position indexes mVPNProducts, the same list the adapter was built
                            // from, so rows and products line up.
                            VPNProduct item = mVPNProducts.get(position);
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSku(item.getProductId())
                                    .setType(SkuType.INAPP)
                                    .build();
                            // The store shows its purchase UI, and the outcome comes back through
                            // onPurchasesUpdated.
                            billingClient.launchBillingFlow(PurchaseActivity.this, flowParams);
                        }
                    }
                });
                readyToPurchase = true;
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // One OK update can carry several purchases, and each gets its own CreatePaid call. A
        // cancel or any other non-OK code shows the error dialog.
        if (responseCode == BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                CreatePaid(purchase);
            }
        } else {
            Log.i(TAG, "Purchase not completed: " + responseCode);
            PurchaseErrorDialog(R.string.purchase_error);
        }
    }

    private void CreatePaid(Purchase purchase) {
        ApiService api = ApiClient.getApiService();

        String api_method = "CreatePaid";
        JSONObject jsonObject = new JSONObject();
        JSONObject apiData = new JSONObject();

        try {
            jsonObject.accumulate("api_method", api_method);
            jsonObject.accumulate("api_id", "YOUR_API_ID");
            jsonObject.accumulate("api_key", "YOUR_API_KEY");

            // api_data carries the account (username and email from config) and the store's
            // purchase record: SKU, order id, token, original JSON and signature.
            apiData.accumulate("username", config.getUsername());
            apiData.accumulate("email", config.getEmail());
            apiData.accumulate("productId", purchase.getSku());
            apiData.accumulate("orderId", purchase.getOrderId());
            apiData.accumulate("purchaseToken", purchase.getPurchaseToken());
            apiData.accumulate("purchase", purchase.getOriginalJson());
            apiData.accumulate("signature", purchase.getSignature());

            jsonObject.accumulate("api_data", apiData);

        } catch (Throwable e) {
            Log.d(TAG, "create jason error:" + e.getMessage());
        }
        Log.d(TAG, jsonObject.toString());
        Call<CreatePaid_Response> call = api.CreatePaid(jsonObject.toString());
        call.enqueue(new Callback<CreatePaid_Response>() {
            @Override
            public void onResponse(Call<CreatePaid_Response> call, Response<CreatePaid_Response> response) {
                Log.d(TAG, "CreatePaid_Response Status Code = " + response.code());
                // There are three outcomes: HTTP failure, IsError true, or success. Only success
                // changes config and sets a result.
                if (response.isSuccessful()) {
                    Log.d(TAG, "IsError: " + response.body().getIsError() + "ErrorMessage " + response.body().getErrorMessage());
                    if (!response.body().getIsError()) {
                        // ExpirationLocal must run right after this, because the success text
                        // reads the new config's getLocalExpiration.
                        config = response.body().getResponseData().getConfig();
                        List<NAS> AllNas = response.body().getResponseData().getNas();
                        ExpirationLocal();

                        //Return value
                        Intent intent = new Intent();
                        intent.putExtra("newuser_config", config);

                        // The server list goes back as Gson JSON text, so the caller must parse it
                        // back into NAS objects.
                        String listSerializedToJson = new Gson().toJson(AllNas);
                        intent.putExtra("newuser_nas", listSerializedToJson);
                        // RESULT_OK is set here, but the caller receives it only once the success
                        // dialog finishes the screen.
                        setResult(RESULT_OK, intent);

                        // If ExpirationLocal failed to parse, the local expiration is null and the
                        // message ends with the text "null".
                        VpnPurchaseSuccess(getString(R.string.purchase_success) + config.getLocalExpiration());

                    } else {
                        Toast.makeText(PurchaseActivity.this, R.string.purchase_error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(PurchaseActivity.this, R.string.purchase_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<CreatePaid_Response> call, Throwable t) {
                Log.d(TAG, "Error " + t);
                Toast.makeText(PurchaseActivity.this, R.string.purchase_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads the expiration as Shanghai time in "dd MMM yyyy HH:mm" with English month names,
     * re-renders it in the device zone as "yyyy-MM-dd HH:mm", then sets expired when that moment
     * is past. For example, 10:00 in Shanghai (UTC+8) shows as 03:00 on a device at UTC+1.
     */
    private void ExpirationLocal() {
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

            // Parsing the local text back in the same zone gives the same instant, because the
            // server text has minute precision too.
            localDate = localTimeFormat.parse(toDisplay);
            if (localDate.before(new Date())) {
                config.setExpired(true);
            } else {
                config.setExpired(false);
            }
            Log.d(TAG, toDisplay);
        } catch (Throwable e) {
            // If the server text fails to parse, expired keeps its old value and the local
            // expiration is set to null below.
            Log.d(TAG, "Create Date error: " + e.getMessage());
        }
        config.setLocalExpiration(toDisplay);
    }

    private void PurchaseErrorDialog(int messageId) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.purchase_error_dialog)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void VpnPurchaseSuccess(String successMsg) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_purchase)
                .setMessage(successMsg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Finishing here is what delivers the result set in CreatePaid to the
                        // calling activity.
                        PurchaseActivity.this.finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();

    }
}
