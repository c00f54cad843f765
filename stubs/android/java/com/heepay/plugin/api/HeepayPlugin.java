/*
 * Stand-in for the Heepay pay plug-in (a payment service, not rebuilt), with only the member that
 * HeepayPayer and PayResultHandler call. pay opens the plug-in's screen for a result; that screen
 * answers at once, unpaid, to the calling screen's onActivityResult as result code 4128 with
 * respCode "00". A test that wants another answer delivers that result itself.
 */
package com.heepay.plugin.api;

import android.app.Activity;
import android.content.Intent;

public class HeepayPlugin {

    private static final int REQUEST_CODE = 4127;

    public static void pay(Activity activity, String tokenId) {
        Intent intent = new Intent(activity, HeepayPayActivity.class);
        intent.putExtra("token_id", tokenId);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
