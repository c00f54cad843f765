/*
 * Shows the about screen. Tapping the "wechat" view removes the stored "api_base" entry from the
 * private "wahoo" preferences and resets ApiClient to a fixed base URL. It then shows a "Success"
 * toast.
 */
package me.bratalor.wahoovpn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

public class AboutActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);



        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.wechat);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences mPrefs = getSharedPreferences("wahoo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mPrefs.edit();
                // Both steps are needed: removing the key changes what is stored, and setBaseUrl
                // changes the running process right away, because apply writes in the background.
                editor.remove("api_base");
                editor.apply();
                ApiClient.setBaseUrl("https://api.vpnservice.example");
                Toast.makeText(AboutActivity.this,"Success",Toast.LENGTH_LONG).show();
            }
        });
    }
}
