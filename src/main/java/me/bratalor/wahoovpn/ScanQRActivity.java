/*
 * Runs a QR-code login: onCreate launches an external barcode scanner, onActivityResult splits the
 * scanned text into username and password, and LoginUser posts them to the account API. The
 * request's callback hands the result back through setResult and closes the activity, so every
 * path ends in finish(). The config and server-list fields are filled only by a successful
 * response and exist only to build the returned Intent. When anything fails, the caller gets no
 * result data and the user sees a toast.
 */
package me.bratalor.wahoovpn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.List;

import me.bratalor.wahoovpn.data.Config;
import me.bratalor.wahoovpn.data.NAS;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Scans an account's QR code with the barcode scanner app and logs in to that account. The code's
 * text is "username:password". On success the caller gets the account's config under "config" and
 * its server list under "nas".
 */
public class ScanQRActivity extends Activity {

    private static final String TAG = ScanQRActivity.class.getSimpleName();

    /**
     * Marks the scanner's answer so that onActivityResult can tell it apart from any other result
     * delivered to this activity.
     */
    public static final int REQUEST_SCAN_QR = 900;

    private Config config;
    private List<NAS> AllNas;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Implicit intent for the ZXing scanner's SCAN action, limited to QR codes. If no
        // installed app handles it, the catch shows a toast and finishes without setResult, so the
        // caller gets RESULT_CANCELED.
        Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN");
        scanIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        try {
            startActivityForResult(scanIntent, REQUEST_SCAN_QR);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.scan_no_scanner, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SCAN_QR) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The user backed out of the scanner, or it failed; the activity closes with no result.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        String contents = data.getStringExtra("SCAN_RESULT");
        // Splits at the first colon. For "ab:cd" the colon is at 2, giving username "ab" and
        // password "cd"; "ab:c:d" keeps "c:d" as the password. A missing colon (-1), a leading
        // colon (0) or a trailing colon are all rejected, so neither part is ever empty.
        int colon = contents == null ? -1 : contents.indexOf(':');
        if (colon <= 0 || colon == contents.length() - 1) {
            Toast.makeText(this, R.string.scan_no_account, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        LoginUser(contents.substring(0, colon), contents.substring(colon + 1));
    }

    /**
     * Builds the JSON envelope (method name, API credentials, plus a nested api_data with the
     * user's login and device id) and sends it asynchronously; the progress bar stays visible
     * until a callback hides it.
     */
    private void LoginUser(String username, String password) {
        mProgressBar.setVisibility(View.VISIBLE);
        ApiService api = ApiClient.getApiService();

        String api_method = "loginUser";
        JSONObject jsonObject = new JSONObject();
        JSONObject apiData = new JSONObject();
        // The device's ANDROID_ID is sent as "uuid", so the login is tied to this device.
        String uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            jsonObject.accumulate("api_method", api_method);
            jsonObject.accumulate("api_id", "YOUR_API_ID");
            jsonObject.accumulate("api_key", "YOUR_API_KEY");

            apiData.accumulate("username", username);
            apiData.accumulate("password", password);
            apiData.accumulate("uuid", uuid);
            jsonObject.accumulate("api_data", apiData);

        } catch (Throwable e) {
            // A failure here is only logged; the request is still sent with whatever fields were
            // added before the error.
            Log.d(TAG, "create jason error:" + e.getMessage());
        }
        Call<LoginUser_Response> call = api.LoginUser(jsonObject.toString());
        call.enqueue(new Callback<LoginUser_Response>() {
            @Override
            public void onResponse(Call<LoginUser_Response> call, Response<LoginUser_Response> response) {
                Log.d(TAG, "loginUser Status Code = " + response.code());
                mProgressBar.setVisibility(View.GONE);
                // A 2xx status alone is not enough: the body's own error flag must be false too.
                // Any other outcome shows the bad-credentials toast and finishes without a result.
                if (response.isSuccessful() && !response.body().getIsError()) {
                    config = response.body().getResponseData().getConfig();
                    AllNas = response.body().getResponseData().getNas();

                    //Return value
                    Intent intent = new Intent();
                    intent.putExtra("config", config);

                    // The server list travels as a Gson JSON string, so the receiver must parse it
                    // back into NAS objects.
                    String listSerializedToJson = new Gson().toJson(AllNas);
                    intent.putExtra("nas", listSerializedToJson);
                    setResult(RESULT_OK, intent);
                } else {
                    Toast.makeText(ScanQRActivity.this, R.string.incorrect_usernamepassword, Toast.LENGTH_SHORT).show();
                }
                finish();
            }

            @Override
            public void onFailure(Call<LoginUser_Response> call, Throwable t) {
                Log.d(TAG, "Error " + t);
                mProgressBar.setVisibility(View.GONE);
                // Network errors show the same message as wrong credentials.
                Toast.makeText(ScanQRActivity.this, R.string.incorrect_usernamepassword, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
