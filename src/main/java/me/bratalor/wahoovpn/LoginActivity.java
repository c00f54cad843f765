/*
 * Collects a username and password, pre-filled from this activity's private preferences, and
 * checks them locally. It then sends them with the device's ANDROID_ID as a "loginUser" JSON
 * request through ApiClient's service. The asynchronous callback either returns the account Config
 * and server list to the caller as result extras, or counts a failed attempt. After three failed
 * attempts the sign-in button is disabled. ExpirationLocal has to run before the result Intent is
 * built, because it sets the expired flag and the display date on the Config that is sent back.
 */
package me.bratalor.wahoovpn;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import me.bratalor.wahoovpn.data.Config;
import me.bratalor.wahoovpn.data.NAS;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends Activity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    private EditText usernameView;
    private EditText passwordView;
    private CheckBox rememberMeView;
    private String username;
    private String password;
    private Button signinBtnView;

    private Config config;
    /**
     * Server list from the login reply; it is turned into a Gson JSON string before it is returned
     * to the caller.
     */
    private List<NAS> AllNas;

    /**
     * Attempts left. A server-side error flag, a non-2xx status and a network failure each
     * decrement it, and at zero the button is disabled. A new instance of the activity starts
     * again at 3.
     */
    int counter = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        signinBtnView = (Button) findViewById(R.id.sign_in_button);
        usernameView = (EditText) findViewById(R.id.username);
        passwordView  = (EditText) findViewById(R.id.password);
        rememberMeView = (CheckBox) findViewById(R.id.rememberme);

        //Load Last Username and Password
        SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
        username = mPrefs.getString("username", "");
        password = mPrefs.getString("password", "");
        usernameView.setText(username);
        passwordView.setText(password);

        signinBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                username = usernameView.getText().toString();
                password = passwordView.getText().toString();
                // The password is only checked when the username is non-empty, so only one toast
                // shows per click.
                if(username == null || username.isEmpty()) {
                    Toast.makeText(LoginActivity.this, getString(R.string.error_invalid_username), Toast.LENGTH_SHORT).show();
                } else if (!isPasswordValid(password)) {
                    Toast.makeText(LoginActivity.this, getString(R.string.error_invalid_password), Toast.LENGTH_SHORT).show();
                } else {

                    ApiService api = ApiClient.getApiService();

                    String api_method = "loginUser";
                    JSONObject jsonObject = new JSONObject();
                    JSONObject apiData = new JSONObject();
                    String uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    // The keys are new, so accumulate behaves like put here. The catch only logs,
                    // so the request is still sent with whatever fields were added before a
                    // failure.
                    try {
                        jsonObject.accumulate("api_method", api_method);
                        jsonObject.accumulate("api_id", "YOUR_API_ID");
                        jsonObject.accumulate("api_key", "YOUR_API_KEY");

                        apiData.accumulate("username", username);
                        apiData.accumulate("password",password);
                        apiData.accumulate("uuid",uuid);
                        jsonObject.accumulate("api_data", apiData);

                    }catch (Throwable e){
                        Log.d(TAG,"create jason error:"+ e.getMessage());
                    }
                    // enqueue returns at once. Retrofit on Android delivers onResponse and
                    // onFailure on the main thread, which the toast and view calls below depend
                    // on.
                    Call<LoginUser_Response> call = api.LoginUser(jsonObject.toString());
                    call.enqueue(new Callback<LoginUser_Response>() {
                        @Override
                        public void onResponse(Call<LoginUser_Response> call, Response<LoginUser_Response> response) {
                            Log.d(TAG, "loginUser Status Code = " + response.code());
                            // isSuccessful covers only 2xx statuses; within those, the body's
                            // IsError flag decides between success and a failed attempt.
                            if (response.isSuccessful()){
                                Log.d(TAG, "IsError: " + response.body().getIsError() + "ErrorMessage " + response.body().getErrorMessage());
                                if (!response.body().getIsError()) {
                                    config = response.body().getResponseData().getConfig();
                                    AllNas = response.body().getResponseData().getNas();
                                    // Credentials are written only when the box is checked.
                                    // Unchecking it does not remove values saved by an earlier
                                    // login.
                                    if(rememberMeView.isChecked()) {
                                        SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
                                        SharedPreferences.Editor editor = mPrefs.edit();
                                        editor.putString("username",username);
                                        editor.putString("password", password);
                                        editor.apply();
                                    }

                                    // Called for its side effects on config (expired flag and
                                    // local expiration); the returned string is not used here.
                                    ExpirationLocal(config.getExpiration());

                                    //Return value
                                    Intent intent = new Intent();
                                    intent.putExtra("newuser_config", config);

                                    // The list travels as a JSON string, so the receiver has to
                                    // rebuild it with Gson.
                                    String listSerializedToJson = new Gson().toJson(AllNas);
                                    intent.putExtra("newuser_nas", listSerializedToJson);
                                    setResult(RESULT_OK, intent);
                                    finish();

                                } else {
                                    // All three failure paths show the same message, so the user
                                    // cannot tell a wrong password from a server or network
                                    // problem.
                                    Toast.makeText(LoginActivity.this, R.string.incorrect_usernamepassword, Toast.LENGTH_SHORT).show();
                                    counter--;
                                    if (counter == 0) {
                                        signinBtnView.setEnabled(false);
                                    }
                                }
                            }else {
                                Toast.makeText(LoginActivity.this, R.string.incorrect_usernamepassword, Toast.LENGTH_SHORT).show();
                                counter--;
                                if (counter == 0) {
                                    signinBtnView.setEnabled(false);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<LoginUser_Response> call, Throwable t) {
                            Log.d(TAG, "Error "+ t);
                            Toast.makeText(LoginActivity.this, R.string.incorrect_usernamepassword, Toast.LENGTH_SHORT).show();
                            counter--;
                            if (counter == 0) {
                                signinBtnView.setEnabled(false);
                            }
                        }
                    });

                }
            }
        });
    }

    /**
     * Only looks for an "@", so "a@" counts as valid.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

    /**
     * Parses the server's expiration ("dd MMM yyyy HH:mm", read as Asia/Shanghai time) and
     * reformats it as "yyyy-MM-dd HH:mm" in the device's zone. For example, 20:00 in Shanghai
     * (UTC+8) becomes 12:00 on a device set to UTC. It stores the result in
     * config.setLocalExpiration and sets config's expired flag by comparing that instant with now.
     */
    private String ExpirationLocal(String expiration){
        String toDisplay = null;
        Log.d(TAG, "RAW expiration date" + expiration);
        Date localDate;
        try {
            SimpleDateFormat serverTimeFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);
            serverTimeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            Date inputDate = serverTimeFormat.parse(expiration);
            Log.d(TAG, serverTimeFormat.format(inputDate));

            SimpleDateFormat localTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            localTimeFormat.setTimeZone(TimeZone.getDefault());
            toDisplay = localTimeFormat.format(inputDate);

            // Parsing the local string back gives the same instant, truncated to the minute, which
            // is then compared with the current time.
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
        return toDisplay;
    }

}
