/*
 * Runs an in-app purchase screen as a chain of asynchronous calls. onCreate starts the pay plugin
 * and fetches the product list. A tap on a list item asks the server to prepare an order, and the
 * returned order id is then paid through the plugin. The plugin's success callback fetches the
 * account's refreshed config and server list. Each step fills fields (selectItem, productName,
 * priceValue, orderId, config) that the next step reads, so the steps must run in this order. The
 * last step hands the refreshed config and servers back to the caller as an OK result and closes
 * the screen once the user confirms.
 */
package me.bratalor.wahoovpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import dxtx.dj.pay.api.PayuPlugin;
import dxtx.dj.pay.pay_util.enums.PayType;
import dxtx.dj.pay.pay_util.ui.OrderBean;
import dxtx.dj.pay.pay_util.ui.PayBack;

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

public class DxpayActivity extends Activity {
    private static final String TAG = DxpayActivity.class.getSimpleName();

    // loaded from string resources in onCreate
    private static String appId = "";
    /**
     * Both keys are static, so every instance of this screen shares them. onCreate overwrites them
     * before the plugin's init, and each pay call passes them again.
     */
    private static String appKey = "";

    /**
     * Holds the product id of the last tapped item and is sent as productId by DxpayPrepare. Being
     * static, it outlives this instance.
     */
    private static String selectItem;
    private String productName;

    /**
     * Holds the order id returned by DxpayPrepare and becomes the OrderBean's order id. It stays
     * unset until the prepare call succeeds.
     */
    private String orderId;

    private List<VPNProduct> mVPNProducts = new ArrayList<VPNProduct>();
    private VpnPurchaseAdapter mListAdapter ;
    private ProgressBar mProgressBar;
    /**
     * Starts as the account config passed in under the extra "config". Its username, email and
     * uuid feed the requests, and getVpnInfo replaces it with the server's copy.
     */
    private Config  config;
    /**
     * Becomes true only after the list and its click listener are in place, so taps made before
     * the products load do nothing.
     */
    private boolean readyToPurchase = false;
    private double RMB_rate;
    /**
     * Holds the tapped item's price, already converted by GetProduct, and is handed to the order
     * as its amount.
     */
    private double priceValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dxpay);
        appId = this.getString(R.string.appId);
        appKey = this.getString(R.string.appKey);
        mProgressBar = (ProgressBar)this.findViewById(R.id.progressBar);
        Intent intent = getIntent();
        // Callers must supply this extra, because DxpayPrepare, getOrderModel and getVpnInfo read
        // this config's fields.
        config = (Config) intent.getSerializableExtra("config");
        mProgressBar.setVisibility(View.VISIBLE);
        // The plugin is initialised here, before any product can be tapped, because pay only runs
        // after the list has loaded.
        PayuPlugin.getPayPlugin().init(this,appKey,appId,null);
        this.GetProduct();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void GetProduct(){

        //Defining retrofit api service
        ApiService apiService = ApiClient.getApiService();
        String api_method = "GetProducts";
        JSONObject jsonObject = new JSONObject();
        JSONObject api_data = new JSONObject();

        // The device's ANDROID_ID identifies the user to GetProducts, while the later calls use
        // fields of config instead.
        String android_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // accumulate on a fresh key simply stores the value. Any JSON error is only logged, and
        // the request is still sent with whatever was built.
        try {
            jsonObject.accumulate("api_method", api_method);
            jsonObject.accumulate("api_id", "YOUR_API_ID");
            jsonObject.accumulate("api_key", "YOUR_API_KEY");
            api_data.accumulate("uuid", android_id);
            jsonObject.accumulate("api_data", api_data);

        } catch (Throwable e) {
            Log.d(TAG,"create jason error:" + e.getMessage());
        }
        Log.d(TAG,api_data.toString());

        Call<GetProducts_Response> call = apiService.GetProducts(jsonObject.toString());
        call.enqueue(new Callback<GetProducts_Response>() {
            @Override
            public void onResponse(Call<GetProducts_Response> call, Response<GetProducts_Response> response) {
                Log.d(TAG, "loginUser Status Code = " + response.code());
                // The spinner is hidden on every HTTP response, including error responses. The
                // list stays unfilled when the status is not 2xx or IsError is true.
                mProgressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    Log.d(TAG, "IsError: " + response.body().getIsError() + "ErrorMessage " +  response.body().getErrorMessage());
                    if( !response.body().getIsError()){

                        RMB_rate = response.body().getResponseData().getRMB_rate();
                        mVPNProducts = response.body().getResponseData().getVPNProducts();
                        for( VPNProduct v: mVPNProducts){
                            v.setCurrency("RMB");
                            // Prices are converted by the server rate and rounded up to a whole
                            // unit. For example, 4.99 at rate 6.9 gives 34.431, ceil makes it 35,
                            // and the int is widened back to double, so the text becomes "35.0".
                            double price = (int) Math.ceil(v.getPriceValue()* RMB_rate);
                            v.setPriceValue(price);
                            v.setPriceText(String.valueOf(price));
                        }
                        TextView mEmptyList;
                        // The empty-list view is hidden only on this success path, so it stays
                        // visible when loading fails.
                        mEmptyList = (TextView)findViewById(R.id.alipay_list_empty);
                        mEmptyList.setVisibility(View.GONE);
                        mListAdapter = new VpnPurchaseAdapter(
                                DxpayActivity.this,
                                R.layout.purchase_list_item, mVPNProducts);

                        ListView vpnProductList = (ListView) findViewById(R.id.alipay_list);
                        vpnProductList.setAdapter(mListAdapter);
                        vpnProductList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                if( readyToPurchase){
                                    VPNProduct v =mVPNProducts.get(position);
                                    Resources res = getResources();
                                    // The product title must name a string resource in this
                                    // package, and that resource's text becomes the order's
                                    // product name.
                                    productName = res.getString(res.getIdentifier(v.getTitle(),"string", getPackageName()));
                                    selectItem = v.getProductId();
                                    priceValue = v.getPriceValue();
                                    mProgressBar.setVisibility(View.VISIBLE);
                                    // The spinner stays visible until DxpayPrepare gets an answer.
                                    DxpayPrepare();
                                }
                            }
                        });
                        // This is set only after the listener is attached, so every accepted tap
                        // indexes the mVPNProducts list that backs the adapter.
                        readyToPurchase = true;
                    }
                }
            }

            @Override
            public void onFailure(Call<GetProducts_Response> call, Throwable t) {
                Log.d(TAG,"Error " + t );
            }
        });


    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
    /**
     * Callback handed to both pay calls. Success starts getVpnInfo to pick up the new expiration;
     * failure is only logged and leaves the screen open for another tap.
     */
    private PayBack payBack = new PayBack() {
        @Override
        public void success() {
            Log.d(TAG,"支付成功____");
            mProgressBar.setVisibility(View.VISIBLE);
            getVpnInfo();
        }

        @Override
        public void failure(int code, String s) {
            Log.d(TAG,"支付失败____ Code = " + code + " , errorMsg = " + s);
        }
    };

    /**
     * Fetches the account's config and server list by config's uuid once payment succeeds. On
     * success it localises the expiration, returns the config and the NAS list to the caller
     * through setResult, and shows a dialog whose button finishes the screen.
     */
    private void getVpnInfo(){

        //Defining retrofit api service
        ApiService apiService = ApiClient.getApiService();
        String api_method = "GetVPNInfo";
        JSONObject jsonObject = new JSONObject();
        JSONObject api_data = new JSONObject();
        try {
            jsonObject.accumulate("api_method", api_method);
            jsonObject.accumulate("api_id", "YOUR_API_ID");
            jsonObject.accumulate("api_key", "YOUR_API_KEY");
            api_data.accumulate("uuid", config.getUuid());
            jsonObject.accumulate("api_data", api_data);

        } catch (Throwable e) {
            Log.d(TAG,"create jason error:" + e.getMessage());
        }

        Call<GetVPNInfo_Response> call = apiService.GetVPNInfo(jsonObject.toString());
        call.enqueue(new Callback<GetVPNInfo_Response>() {
            @Override
            public void onResponse(Call<GetVPNInfo_Response> call, Response<GetVPNInfo_Response> response) {
                Log.d(TAG, "GetVPNInfo_Response Status Code = " + response.code());
                mProgressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    Log.d(TAG, "IsError: " + response.body().getIsError() + "ErrorMessage " +  response.body().getErrorMessage());
                    if( !response.body().getIsError()){
                        config  = response.body().getResponseData().getConfig();
                        List<NAS> AllNas = response.body().getResponseData().getNas();
                        // ExpirationLocal must run before the intent is built, so the returned
                        // config carries the local expiration and the expired flag.
                        ExpirationLocal();
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("newuser_config",config);
                        // The NAS list travels as a Gson JSON string rather than as objects, so
                        // the receiver must parse it back.
                        String nasInStr = new Gson().toJson(AllNas);
                        returnIntent.putExtra("newuser_nas",nasInStr);
                        setResult(RESULT_OK,returnIntent);
                        VpnPurchaseSuccess(getString(R.string.purchase_success) +config.getLocalExpiration() );
                    }
                }
            }

            @Override
            public void onFailure(Call<GetVPNInfo_Response> call, Throwable t) {
                Log.d(TAG,"Error " + t );
                mProgressBar.setVisibility(View.GONE);
            }
        });


    }



    /**
     * Asks the server to create an order for selectItem under config's username and email. On
     * success it stores orderId and opens the payment choice with the priceValue and productName
     * saved when the item was tapped.
     */
    private void DxpayPrepare(){
        //Defining retrofit api service
        ApiService apiService = ApiClient.getApiService();
        JSONObject jsonObject = new JSONObject();
        JSONObject api_data = new JSONObject();
        try {
            jsonObject.accumulate("api_method", "DxpayPrepare");
            jsonObject.accumulate("api_id", "YOUR_API_ID");
            jsonObject.accumulate("api_key", "YOUR_API_KEY");
            api_data.accumulate("username", config.getUsername());
            api_data.accumulate("email", config.getEmail());
            api_data.accumulate("productId", selectItem);
            jsonObject.accumulate("api_data", api_data);

        } catch (Throwable e) {
            Log.d(TAG,"create jason error:" + e.getMessage());
        }
        Log.d(TAG,api_data.toString());

        Call<DxpayPrepare_Response> call = apiService.DxpayPrepare(jsonObject.toString());
        call.enqueue(new Callback<DxpayPrepare_Response>() {
            @Override
            public void onResponse(Call<DxpayPrepare_Response> call, Response<DxpayPrepare_Response> response) {
                mProgressBar.setVisibility(View.GONE);
                Log.d(TAG, "DxpayPrepareResponse Status Code = " + response.code());
                if (response.isSuccessful()) {
                    Log.d(TAG, "IsError: " + response.body().getIsError() + "ErrorMessage " +  response.body().getErrorMessage());
                    if( !response.body().getIsError()){
                        orderId = response.body().getResponseData().getOrderId();
                        DxpayActivity.this.PayMethodSelect(priceValue,productName);
                    }
                }
            }

            @Override
            public void onFailure(Call<DxpayPrepare_Response> call, Throwable t) {
                mProgressBar.setVisibility(View.GONE);
                Log.d(TAG,"Error " + t );
            }
        });
    }


    /**
     * Offers two pay types in one dialog. Each button dismisses it and hands the plugin an
     * OrderBean built with the matching PayType, and payBack receives the outcome.
     */
    private void PayMethodSelect(final double productPrice,final String productName){
        new AlertDialog.Builder(this)
                .setTitle(R.string.rmb_method_select)
                .setMessage(R.string.method_select)
                .setPositiveButton(R.string.zhifubao, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        PayuPlugin.getPayPlugin().pay(DxpayActivity.this,appKey,appId,getOrderModel(PayType.PAY_ZFB , productPrice, productName),payBack);
                    }})
                .setNegativeButton(R.string.weixin, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        PayuPlugin.getPayPlugin().pay(DxpayActivity.this,appKey,appId,getOrderModel(PayType.PAY_WX,productPrice,productName),payBack);
                    }})
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Builds the order from orderId and a notify address made of the stored "api_base" preference
     * plus "/android_server_v6.php", falling back to the default base when the preference is
     * unset. The account named test_account is charged 2.0 whatever the product price.
     */
    private OrderBean getOrderModel(PayType payType, double price, String productName){
        SharedPreferences settings = getSharedPreferences("wahoo", MODE_PRIVATE);
        String api_base = settings.getString("api_base", "https://api.example");

        String notifyHost = api_base + "/android_server_v6.php";
        String privateinfo = "";

        if( config.getUsername().equals("test_account") ){
            price = 2.0;
        }
        Log.d(TAG,productName + " " + price);
        return new OrderBean(orderId,notifyHost,payType,productName,price,privateinfo);
    }

    /**
     * Converts config's server expiration, read as "dd MMM yyyy HH:mm" in Asia/Shanghai time, into
     * "yyyy-MM-dd HH:mm" in the device zone, and marks config expired when that moment lies before
     * now. With the device on UTC, for example, a Shanghai time of 20:00 is shown as 12:00 on the
     * same day. If parsing fails, the expired flag keeps its old value and the local expiration is
     * set to null.
     */
    private void ExpirationLocal() {
        String enddate = config.getExpiration();
        String LocalTime = null;

        try{
            SimpleDateFormat serverTimeFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);

            serverTimeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));

            Date enddate_server = serverTimeFormat.parse(enddate);
            Date nowdate = new Date();
            Log.d(TAG,serverTimeFormat.format(enddate_server));
            SimpleDateFormat localTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            localTimeFormat.setTimeZone(TimeZone.getDefault());
            String enddate_local_str = localTimeFormat.format(enddate_server);
            LocalTime = enddate_local_str;
            // Re-parsing the local string in the same zone gives back the same instant to the
            // minute, so the comparison matches the server's expiration moment.
            Date enddate_local = localTimeFormat.parse(enddate_local_str);
            if ( enddate_local.before(nowdate)){
                config.setExpired(true);
            }else{
                config.setExpired(false);
            }
            Log.d(TAG,enddate_local_str);
        }
        catch (Throwable e) {
            Log.d(TAG,"Create Date error: " + e.getMessage());
        }
        config.setLocalExpiration(LocalTime);
    }
    /**
     * Shows msg with a single button. The screen finishes only from that button, so the result set
     * in getVpnInfo reaches the caller after the user confirms.
     */
    private void VpnPurchaseSuccess(String msg){
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_purchase)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        DxpayActivity.this.finish();
                    }})
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();

    }



}
