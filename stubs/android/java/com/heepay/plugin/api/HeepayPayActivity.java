/*
 * Stand-in for the Heepay plug-in's pay screen (see HeepayPlugin): it takes no payment and answers
 * unpaid (result code 4128, respCode "00").
 */
package com.heepay.plugin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class HeepayPayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(4128, new Intent().putExtra("respCode", "00"));
        finish();
    }
}
