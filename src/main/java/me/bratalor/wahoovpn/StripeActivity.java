/*
 * Lets a user buy a VPN product with a card. On creation it asks the server for the product list.
 * A tap on a listed product turns the card widget's contents and the postcode into a Stripe token,
 * then sends that token to the server for confirmation with the user's name, email and the chosen
 * product. The Config from the launching intent supplies the username and email. On a confirmed
 * purchase, the server's new Config and server list go back to the caller as the activity result,
 * and a dialog then closes the activity.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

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

public class StripeActivity extends Activity {
    private static final String TAG = StripeActivity.class.getSimpleName();

    /**
     * Comes from the launching intent under "config". The token callback reads its username and
     * email, and a confirmed purchase replaces it with the server's config before it is returned.
     */
    private Config config;

    /**
     * Click positions index into this list, so it must stay the same list the adapter was built
     * with; the product reply replaces it.
     */
    private List<VPNProduct> mVPNProducts = new ArrayList<VPNProduct>();
    private VpnPurchaseAdapter mListAdapter;

    /**
     * Set only after an error-free product reply; until then, taps on list items do nothing at
     * all.
     */
    private boolean readyToPurchase = false;
    private double RMB_rate;
    /**
     * Title and id of the last tapped product. They are saved here so the asynchronous token
     * callback can send them with the confirm request.
     */
    String SelectProductName;
    String SelectProductId;

    CardInputWidget mCardInputWidget;
    EditText postcodeView;

    public static final int REQUEST_CODE_SIX = 600;

    ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stripe);
        mCardInputWidget = (CardInputWidget) findViewById(R.id.card_input_widget);
        postcodeView = (EditText) findViewById(R.id.postcode);
        mCardInputWidget.setEnabled(true);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        config = (Config) getIntent().getSerializableExtra("config");
        // Stays visible until GetProduct's callback runs, whether the request succeeds, is
        // rejected or fails.
        mProgressBar.setVisibility(View.VISIBLE);
        GetProduct();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    //------------------------------------------------------------------
    //      Get VPN products
    //------------------------------------------------------------------

    private void GetProduct() {
        // Builds a JSON envelope with the method name, API id and key, and an api_data object
        // holding the device's ANDROID_ID. It posts the envelope as a string through Retrofit.
        // Only a successful, non-error reply fills the list and arms purchases; every other
        // outcome leaves the empty-list view and purchases disabled.
        ApiService api = ApiClient.getApiService();
        String api_method = "GetProducts";

        JSONObject jsonObject = new JSONObject();
        JSONObject apiData = new JSONObject();
        String uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // A JSON failure is only logged, so the request still goes out with whatever fields were
        // added before it.
        try {
            jsonObject.accumulate("api_method", api_method);
            jsonObject.accumulate("api_id", "YOUR_API_ID");
            jsonObject.accumulate("api_key", "YOUR_API_KEY");
            apiData.accumulate("uuid", uuid);
            jsonObject.accumulate("api_data", apiData);
        } catch (Throwable t) {
            Log.d(TAG, "create jason error:" + t.getMessage());
        }
        Log.d(TAG, "request: " + api_method);

        Call<GetProducts_Response> call = api.GetProducts(jsonObject.toString());

        call.enqueue(new Callback<GetProducts_Response>() {
            @Override
            public void onResponse(Call<GetProducts_Response> call, Response<GetProducts_Response> response) {
                Log.d(TAG, "loginUser Status Code = " + response.code());

                // Hidden before the status checks, so HTTP errors and IsError replies also stop
                // the spinner.
                mProgressBar.setVisibility(View.GONE);

                //--- check the response state
                if (response.isSuccessful()) {
                    Log.d(TAG, "IsError: " + response.body().getIsError() + "ErrorMessage " + response.body().getErrorMessage());
                    // An HTTP success with IsError true is handled like a failure: nothing is
                    // listed and readyToPurchase stays false.
                    if (!response.body().getIsError()) {
                        RMB_rate = response.body().getResponseData().getRMB_rate();

                        mVPNProducts = response.body().getResponseData().getVPNProducts();
                        // The empty-list placeholder is hidden only once products have arrived.
                        TextView mEmptyList = (TextView) findViewById(R.id.stripe_list_empty);
                        mEmptyList.setVisibility(View.GONE);
                        mListAdapter = new VpnPurchaseAdapter(StripeActivity.this,
                               R.layout.purchase_list_item, mVPNProducts);
                        ListView mProductListView = (ListView) findViewById(R.id.stripe_list);
                        mProductListView.setAdapter(mListAdapter);


                        mProductListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                                if (readyToPurchase) {
                                    VPNProduct item = mVPNProducts.get(position);
                                    Resources res = getResources();
                                    // The product title is used as the name of a string resource,
                                    // looked up at runtime; a title "x" resolves to R.string.x. If
                                    // no resource has that name, getIdentifier returns 0 and
                                    // getString throws Resources.NotFoundException.
                                    SelectProductName = res.getString(res.getIdentifier(item.getTitle(), "string", getPackageName()));
                                    SelectProductId = item.getProductId();

                                    // getCard gives null when the widget does not hold a complete,
                                    // valid card. A null card or an empty postcode both lead to
                                    // the read_card_error dialog instead of a token request.
                                    Card card = mCardInputWidget.getCard();
                                    String postcode = postcodeView.getText().toString();
                                    if ( card != null && !postcode.isEmpty()) {
                                        // The postcode is attached as the card's billing zip
                                        // before tokenizing, so it travels inside the token.
                                        card.setAddressZip(postcode);
                                        mProgressBar.setVisibility(View.VISIBLE);
                                        // A new Stripe client is built on each tap. createToken
                                        // runs asynchronously and reports through exactly one of
                                        // the two callbacks below.
                                        Stripe stripe = new Stripe(StripeActivity.this, "YOUR_STRIPE_PUBLISHABLE_KEY");
                                        stripe.createToken(
                                                card,
                                                new TokenCallback() {
                                                    // Sends the token id, the config's username and
                                                    // email, and the values saved from the tapped item.
                                                    // The spinner is hidden right after the confirm
                                                    // request is queued, not when that request
                                                    // completes.
                                                    public void onSuccess(Token token) {
                                                        // Send token to your server
                                                        StripeConfirm(token.getId(),
                                                                        config.getUsername(),
                                                                        config.getEmail(),
                                                                        SelectProductName,
                                                                        SelectProductId);
                                                        mProgressBar.setVisibility(View.GONE);
                                                    }

                                                    // Shows Stripe's localized message in a dialog that
                                                    // leaves the activity open, so the user can correct
                                                    // the card and tap again.
                                                    public void onError(Exception error) {
                                                        // Show localized error message
                                                        PurchaseErrorDialog(error.getLocalizedMessage(), false);
                                                        mProgressBar.setVisibility(View.GONE);
                                                    }
                                                }
                                        );
                                    } else {
                                        PurchaseErrorDialog(R.string.read_card_error, false);
                                    }
                                }
                            }
                        });

                        // Arms the click handler; this line is reached only on an error-free
                        // reply.
                        readyToPurchase = true;
                    }
                }

            }

            @Override
            public void onFailure(Call<GetProducts_Response> call, Throwable t) {
                // A network or parse failure is logged and the spinner is hidden; purchases stay
                // disabled for the life of this activity.
                Log.d(TAG, "Error " + t);
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }


    //------------------------------------------------------------------
    //      Stripe purchase confirm
    //------------------------------------------------------------------

    private void StripeConfirm(String tokenId, String username, String email, String productName, String productId) {
        // Sends the token and buyer details to the server. On an error-free reply it replaces
        // config with the server's copy and computes its local expiry. It then sets RESULT_OK with
        // the config and the NAS list, and shows a success dialog whose button finishes the
        // activity. A rejection or an HTTP error shows the purchase_error toast instead.
        ApiService api = ApiClient.getApiService();
        String api_method = "StripeConfirm";

        JSONObject jsonObject = new JSONObject();
        JSONObject apiData = new JSONObject();

        try {
            jsonObject.accumulate("api_method", api_method);
            jsonObject.accumulate("api_id", "YOUR_API_ID");
            jsonObject.accumulate("api_key", "YOUR_API_KEY");
            apiData.accumulate("Token", tokenId);
            apiData.accumulate("username", username);
            apiData.accumulate("email", email);
            apiData.accumulate("product", productName);
            apiData.accumulate("productId", productId);
            jsonObject.accumulate("api_data", apiData);
        } catch (Throwable t) {
            Log.d(TAG, "create jason error:" + t.getMessage());
        }
        Log.d(TAG, "request: " + api_method);

        Call<StripeConfirm_Response> call = api.StripeConfirm(jsonObject.toString());

        call.enqueue(new Callback<StripeConfirm_Response>() {
            @Override
            public void onResponse(Call<StripeConfirm_Response> call, Response<StripeConfirm_Response> response) {
                Log.d(TAG, "StripeConfirm_Response Status Code = " + response.code());

                //--- check the response state
                if (response.isSuccessful()) {
                    Log.d(TAG, "IsError: " + response.body().getIsError() + "ErrorMessage " + response.body().getErrorMessage());
                    if (!response.body().getIsError()) {
                        //Purchase successful, return the new config and servers
                        config = response.body().getResponseData().getConfig();
                        List<NAS> AllNas =  response.body().getResponseData().getNas();
                        // Must run before the config is put into the intent and before
                        // getLocalExpiration is read for the message, because it sets both the
                        // expired flag and the local expiration on this config.
                        ExpirationLocal();

                        Intent intent = new Intent();
                        intent.putExtra("newuser_config", config);
                        // The server list is passed as a JSON string, not as a list extra, so the
                        // caller has to decode it with Gson into a list of NAS.
                        String listSerializedToJson = new Gson().toJson(AllNas);
                        intent.putExtra("newuser_nas", listSerializedToJson);
                        // The result is set before the dialog opens, so the caller receives
                        // RESULT_OK and the new data however the activity is then closed.
                        setResult(Activity.RESULT_OK, intent);

                        VpnPurchaseSuccess(getString(R.string.purchase_success) + config.getLocalExpiration());
                    } else {
                        //Purchase rejected by the server
                        Toast.makeText(StripeActivity.this, R.string.purchase_error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    //Purchase failed due to API Error
                    Toast.makeText(StripeActivity.this, R.string.purchase_error, Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(Call<StripeConfirm_Response> call, Throwable t) {
                // A network failure here is only logged: no toast appears, and the activity stays
                // open.
                Log.d(TAG, "Error " + t);
            }
        });

    }


    //------------------------------------------------------------------
    //      Utility
    //------------------------------------------------------------------

    private void ExpirationLocal(){
        // Reads the server's expiry as "dd MMM yyyy HH:mm" with English month names in
        // Asia/Shanghai time, and rewrites it as "yyyy-MM-dd HH:mm" in the device's default time
        // zone. For example, 20:00 in Shanghai (UTC+8) becomes 12:00 on a device set to UTC. It
        // also marks the config expired when that instant is already past.
        String expiration = config.getExpiration();
        String localExpiration = null;
        try {
            SimpleDateFormat serverTimeFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);
            serverTimeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            Date serverTime = serverTimeFormat.parse(expiration);
            Log.d(TAG, serverTimeFormat.format(serverTime));

            SimpleDateFormat localTimeFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            localTimeFormat.setTimeZone(TimeZone.getDefault());

            localExpiration = localTimeFormat.format(serverTime);
            Date displayTime = localTimeFormat.parse(localExpiration);
            // Only an instant strictly before now counts as expired; an expiry equal to the
            // current time leaves the flag false.
            if (displayTime.before(new Date())){
                config.setExpired(true);
            }else{
                config.setExpired(false);
            }

            Log.d(TAG,localExpiration);

        } catch (Throwable t) {
            // After a parse failure, the expired flag keeps its previous value and localExpiration
            // is still null.
            Log.d(TAG, "Create Date error: " + t.getMessage());
        }

        // Runs after a failure as well, so an unparseable server string stores null as the
        // config's local expiration.
        config.setLocalExpiration(localExpiration);
    }

    //------------------------------------------------------------------
    //      Show error Dialog
    //------------------------------------------------------------------
    private void PurchaseErrorDialog(int messageId, final Boolean close) {

        // Error alert with a message from a string resource. When close is true, the OK button
        // also finishes the activity; both overloads are called with false here.
        new AlertDialog.Builder(this)
                .setTitle(R.string.purchase_error_dialog)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (close) {
                            finish();
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * The same alert as the resource-id overload, for messages already in text form, such as
     * Stripe's localized error.
     */
    private void PurchaseErrorDialog(String message, final Boolean close) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.purchase_error_dialog)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (close) {
                            finish();
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    //------------------------------------------------------------------
    //      Show success Dialog
    //------------------------------------------------------------------

    private void VpnPurchaseSuccess(String successMsg) {
        // Success alert whose only button always finishes the activity, which delivers the result
        // StripeConfirm set earlier.
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_purchase)
                .setMessage(successMsg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        finish();

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();


    }


}
