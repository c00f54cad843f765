/*
 * Shows the account details from a Config passed in the "config" extra, and closes at once if that
 * extra is missing. Two child activities are started for a result: login as another user, and bind
 * an email, which is offered only while the email is empty. When one returns a Config,
 * setConfigView redraws the widgets. The Config is then passed back to this activity's caller
 * through setResult under "newuser_config".
 */
package me.bratalor.wahoovpn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import me.bratalor.wahoovpn.data.Config;

public class AccountActivity extends Activity {
    CheckedTextView accountTextview;
    TextView usernameTextview;
    TextView passwordTextView;
    TextView usergroupTextView;
    TextView simultaneousTextView;
    TextView expirydateTextView;
    TextView statusTextView;

    /**
     * Request codes that onActivityResult uses to tell a returning login apart from a returning
     * email update.
     */
    public static final int REQUEST_LOGIN = 100;
    public static final int REQUEST_UPDATE_EMAIL = 500;

    private Button alterUserButton;

    private Config config = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);
        config = (Config) getIntent().getSerializableExtra("config");

        // finish only schedules closing and onCreate keeps running, so the else branch is what
        // keeps setConfigView from reading a null config.
        if (config == null)
            finish();
        else {
            //Show user details on corresponding widgets
            accountTextview = (CheckedTextView) findViewById(R.id.accountTextView);
            usernameTextview = (TextView) findViewById(R.id.usernameTextView);
            passwordTextView = (TextView) findViewById(R.id.passwordTextView);
            usergroupTextView = (TextView) findViewById(R.id.usergroupTextView);
            simultaneousTextView = (TextView) findViewById(R.id.simultaneousTextView);
            expirydateTextView = (TextView) findViewById(R.id.expirydateTextView);
            statusTextView = (TextView) findViewById(R.id.statusTextView);

            setConfigView();

            alterUserButton = (Button) findViewById(R.id.alterUserBtn);
            alterUserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentLogin = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivityForResult(intentLogin, REQUEST_LOGIN);
                }
            });

        }
    }


    @Override
    protected void onActivityResult(
            final int requestCode, final int resultCode,
            final Intent data) {
        switch (requestCode) {
            case REQUEST_LOGIN:

                if(resultCode == RESULT_OK){
                    // The new Config and the "newuser_nas" string are forwarded to the caller
                    // unchanged. If no Config came back, the screen and any earlier result stay as
                    // they were.
                    Config newConfig = (Config) data.getSerializableExtra("newuser_config");
                    String newuserNas = data.getExtras().getString("newuser_nas");
                    if(newConfig != null){
                        config = newConfig;
                        setConfigView();

                        Intent intent = new Intent();
                        intent.putExtra("newuser_config",config);
                        intent.putExtra("newuser_nas", newuserNas);
                        setResult(RESULT_OK, intent);
                        Toast.makeText(this, R.string.login_success,Toast.LENGTH_LONG).show();
                    }
                }

                break;
            case REQUEST_UPDATE_EMAIL:
                // Unlike login, this branch redraws and sets a result even when no Config came
                // back, in which case it keeps the old one. The result carries only the config,
                // with no NAS extra.
                if(resultCode == RESULT_OK){
                    Config newConfig = (Config) data.getSerializableExtra("updateEmail_config");
                    if(newConfig != null){
                        config = newConfig;
                    }
                    setConfigView();
                    Intent intent = new Intent();
                    intent.putExtra("newuser_config",config);
                    setResult(RESULT_OK, intent);
                    Toast.makeText(this, R.string.update_email_success,Toast.LENGTH_LONG).show();

                }
                break;
            default:
                super.onActivityResult(
                        requestCode, resultCode,
                        data);
        }
    }


    /**
     * Fills every bound widget from the current config, so it needs config to be non-null and the
     * views to be looked up first.
     */
    private void setConfigView(){
        // An empty email shows a bind prompt. Tapping it opens UpdateEmailActivity with the
        // current config, and the reply returns under REQUEST_UPDATE_EMAIL.
        if(config.getEmail().isEmpty()){
            accountTextview.setText(R.string.prompt_bind_email);
            accountTextview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intentUpdateEmail = new Intent(getApplicationContext(), UpdateEmailActivity.class);
                    intentUpdateEmail.putExtra("config", config);
                    startActivityForResult(intentUpdateEmail, REQUEST_UPDATE_EMAIL);
                }
            });
        }
        else
            accountTextview.setText(config.getEmail());


        usernameTextview.setText(config.getUsername());
        passwordTextView.setText(config.getPassword());

        // Only the group names "apptrial" and "test" count as trial; every other group is shown as
        // paid.
        if(config.getGroupname().equals("apptrial") || config.getGroupname().equals("test")){
            usergroupTextView.setText(R.string.trialuser);
        }else{
            usergroupTextView.setText(R.string.paiduser);
        }

        // The device count is a string: "1" shows as "1 " plus the single-device text, and "3"
        // shows as "3 " plus the more-devices text.
        if(config.getSimultaneous().equals("1")){
            simultaneousTextView.setText(config.getSimultaneous() + " " + getResources().getString(R.string.singledevice));
        }
        else{
            simultaneousTextView.setText(config.getSimultaneous() + " "+ getResources().getString(R.string.moredevices));
        }
        expirydateTextView.setText(config.getLocalExpiration());

        // Expired accounts turn both the date and the status red; otherwise both are white, which
        // undoes an earlier red after a redraw.
        if(config.isExpired()){
            expirydateTextView.setTextColor(Color.RED);
            statusTextView.setText(R.string.expired);
            statusTextView.setTextColor(Color.RED);
        }
        else{
            statusTextView.setText(R.string.noexpiried);
            statusTextView.setTextColor(Color.WHITE);
            expirydateTextView.setTextColor(Color.WHITE);
        }
    }

}
