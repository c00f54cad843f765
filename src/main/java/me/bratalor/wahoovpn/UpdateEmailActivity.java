/*
 * Lets a user set a new email and password. A button click reads the three fields and checks them
 * in order: email, password length, then matching confirmation. Only when all three pass does it
 * send an updateEmail request with the device's ANDROID_ID. On an error-free reply, the new email
 * is written into the Config from the launching intent, which is returned under
 * "updateEmail_config" before the activity finishes.
 */
package me.bratalor.wahoovpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import me.bratalor.wahoovpn.data.Config;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateEmailActivity extends Activity {
    private static final String TAG = UpdateEmailActivity.class.getSimpleName();

    /**
     * Received under "config" from the launching intent. It must be present, since a successful
     * reply calls setEmail on it.
     */
    private Config config;

    private Button bindBtnView;

    // Values for email and password at the time of the update attempt.
    private String email;
    /**
     * The values are captured on each click, so the response callback stores the email that was
     * actually sent, even if the field is edited while the request is pending.
     */
    private String password1;
    private String password2;

    // UI references.
    private EditText emailView;
    private EditText passwordView1;
    private EditText passwordView2;
    int counter = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_email);
        config = (Config) getIntent().getSerializableExtra("config");

        bindBtnView = (Button) findViewById(R.id.updateEmail_button);
        emailView = (EditText) findViewById(R.id.update_email);
        passwordView1 = (EditText) findViewById(R.id.password1);
        passwordView2 = (EditText) findViewById(R.id.password2);

        bindBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Store values at the time of the update attempt.
                email = emailView.getText().toString();
                password1 = passwordView1.getText().toString();
                password2 = passwordView2.getText().toString();

                // The checks stop at the first failure, so each click shows at most one toast;
                // "abc" with matching long passwords reports only the email error.
                if (!isEmailValid(email)) {
                    //--- email not vaild
                    Toast.makeText(UpdateEmailActivity.this, R.string.not_valide_email, Toast.LENGTH_SHORT).show();

                } else if (!isPasswordValid(password1)) {
                    //--- password not vaild
                    Toast.makeText(UpdateEmailActivity.this, R.string.not_valide_pwd, Toast.LENGTH_SHORT).show();

                } else if (!password1.equals(password2)) {
                    //--- password not match
                    Toast.makeText(UpdateEmailActivity.this, R.string.pwd_notmatch, Toast.LENGTH_SHORT).show();

                } else {
                    //--- everthing fine, send the update request

                    ApiService api = ApiClient.getApiService();
                    // Uses the same envelope as the other API calls here: method name, API id and
                    // key, and api_data holding the email, the typed password and the device id.
                    String api_method = "updateEmail";

                    JSONObject jsonObject = new JSONObject();
                    JSONObject apiData = new JSONObject();
                    String uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                    // A JSON failure is only logged; the request is still sent.
                    try {
                        jsonObject.accumulate("api_method", api_method);
                        jsonObject.accumulate("api_id", "YOUR_API_ID");
                        jsonObject.accumulate("api_key", "YOUR_API_KEY");
                        apiData.accumulate("email", email);
                        apiData.accumulate("password", password1);
                        apiData.accumulate("uuid", uuid);
                        jsonObject.accumulate("api_data", apiData);
                    } catch (Throwable t) {
                        Log.d(TAG, "create jason error:" + t.getMessage());
                    }
                    Log.d(TAG, "request: " + api_method);

                    Call<updateEmail_Response> call = api.updateEmail(jsonObject.toString());

                    call.enqueue(new Callback<updateEmail_Response>() {
                        @Override
                        public void onResponse(Call<updateEmail_Response> call, Response<updateEmail_Response> response) {
                            Log.d(TAG, "update_email Status Code = " + response.code());
                            //--- check the response state
                            if (response.isSuccessful()) {
                                Log.d(TAG, "IsError: " + response.body().getIsError() + "ErrorMessage " + response.body().getErrorMessage());

                                if (!response.body().getIsError()) {
                                    //Update successful, return the updated config
                                    config.setEmail(email);
                                    Intent intent = new Intent();
                                    intent.putExtra("updateEmail_config", config);
                                    setResult(Activity.RESULT_OK, intent);
                                    // setResult comes before finish so that the caller receives
                                    // RESULT_OK with the updated config.
                                    finish();

                                }else{
                                    // A server rejection, an HTTP error and a network failure show
                                    // the same toast.
                                    Toast.makeText(getApplicationContext(), R.string.bind_wrong, Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                // A non-2xx HTTP status ends here with the same bind_wrong toast.
                                Toast.makeText(getApplicationContext(), R.string.bind_wrong, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<updateEmail_Response> call, Throwable t) {
                            // A network failure shows the same toast as a rejection. The button
                            // stays usable, so the user can retry.
                            Log.d(TAG, "Error " + t);
                            Toast.makeText(getApplicationContext(), R.string.bind_wrong, Toast.LENGTH_SHORT).show();


                        }
                    });
                }
            }
        });
    }
    //------------------------------------------------------------------
    //      Check Email&Password
    //------------------------------------------------------------------



    private boolean isEmailValid(String email) {
        // Only requires an @ somewhere, so "a@" and "@b" pass while "ab" fails.
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        // Needs more than four characters: "abcd" fails and "abcde" passes.
        return password.length() > 4;
    }

}
