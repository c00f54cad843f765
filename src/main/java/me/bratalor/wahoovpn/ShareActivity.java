/*
 * Shares the account's invitation text and then claims a reward for it. The config arrives as a
 * Serializable extra; the share button opens a chooser for result. Any return from that chooser
 * triggers Share2Invite, which posts to the API. On success, ExpirationLocal converts the new
 * server-side expiry to device time and updates the expired flag. The updated config is then
 * handed back to the caller. Errors only show a toast and leave the activity open.
 */
package me.bratalor.wahoovpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import me.bratalor.wahoovpn.data.Config;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shares the account's invitation through the system share sheet, then asks the server for the
 * reward (share2invite). On success the caller gets the config with the new expiration under
 * "share_config".
 */
public class ShareActivity extends Activity {

    private static final String TAG = ShareActivity.class.getSimpleName();

    /**
     * Identifies the chooser's return in onActivityResult.
     */
    public static final int REQUEST_SHARE = 700;

    private Config config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // The caller must put a Config under "config"; its invitation is read at once, both for
        // display and for the share text.
        config = (Config) getIntent().getSerializableExtra("config");

        TextView invitationView = (TextView) findViewById(R.id.invitation);
        invitationView.setText(config.getInvitation());

        Button shareBtn = (Button) findViewById(R.id.share_button);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, config.getInvitation());
                // Started for result only so that onActivityResult learns when the user leaves the
                // share sheet.
                startActivityForResult(Intent.createChooser(sendIntent, getString(R.string.menu_share)), REQUEST_SHARE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The share sheet reports no result of its own, so any return from it asks for the reward.
        if (requestCode == REQUEST_SHARE) {
            Share2Invite();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Posts share2invite with the device id, username and invitation text; the response carries
     * the new expiration string that replaces the config's one.
     */
    private void Share2Invite() {
        ApiService api = ApiClient.getApiService();

        String api_method = "share2invite";
        JSONObject jsonObject = new JSONObject();
        JSONObject apiData = new JSONObject();

        // Same ANDROID_ID value that ScanQRActivity sends at login, so the server can match the
        // device.
        String uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            jsonObject.accumulate("api_method", api_method);
            jsonObject.accumulate("api_id", "YOUR_API_ID");
            jsonObject.accumulate("api_key", "YOUR_API_KEY");

            apiData.accumulate("uuid", uuid);
            apiData.accumulate("username", config.getUsername());
            apiData.accumulate("invitation", config.getInvitation());
            jsonObject.accumulate("api_data", apiData);

        } catch (Throwable e) {
            // Logged only; the request still goes out with the fields built so far.
            Log.d(TAG, "create jason error:" + e.getMessage());
        }
        Log.d(TAG, jsonObject.toString());
        Call<share2invite_Response> call = api.share2invite(jsonObject.toString());
        call.enqueue(new Callback<share2invite_Response>() {
            @Override
            public void onResponse(Call<share2invite_Response> call, Response<share2invite_Response> response) {
                Log.d(TAG, "share2invite Status Code = " + response.code());
                // Requires both a 2xx status and a false error flag in the body. ExpirationLocal
                // must run after setExpiration, because it reads the value just stored.
                if (response.isSuccessful() && !response.body().getIsError()) {
                    config.setExpiration(response.body().getResponseData().getExpiration());
                    ExpirationLocal();

                    //Return value
                    Intent intent = new Intent();
                    intent.putExtra("share_config", config);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // Unlike success, this branch does not finish, so the share button remains
                    // usable and no result is set.
                    Toast.makeText(ShareActivity.this, R.string.share_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<share2invite_Response> call, Throwable t) {
                Log.d(TAG, "Error " + t);
                // Network failure also leaves the activity open.
                Toast.makeText(ShareActivity.this, R.string.share_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads the server's expiration as "dd MMM yyyy HH:mm" in Asia/Shanghai time and rewrites it
     * as "yyyy-MM-dd HH:mm" in the device's zone. For example, 20:00 server time shows as 14:00 on
     * a device set to UTC+2. The result is stored as the local expiration, and the expired flag is
     * set by comparing that moment with now.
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

            // Parsing the display string back gives the same instant, since both formats stop at
            // minutes; that instant is then compared with the current time.
            localDate = localTimeFormat.parse(toDisplay);
            if (localDate.before(new Date())) {
                config.setExpired(true);
            } else {
                config.setExpired(false);
            }
            Log.d(TAG, toDisplay);
        } catch (Throwable e) {
            // If the server string can't be parsed, toDisplay stays null, so the local expiration
            // is cleared and the expired flag keeps its previous value.
            Log.d(TAG, "Create Date error: " + e.getMessage());
        }
        config.setLocalExpiration(toDisplay);
    }
}
