/*
 * Stand-in for the Alipay SDK's PayTask (a payment service, not rebuilt), with only the member that
 * AlipayDispatcher calls. payV2 answers as the Alipay app does when the user leaves without paying
 * (resultStatus 6001). Only a test may install an answerer that says otherwise.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /** Answers payV2 in place of the stand-in's unpaid answer; set by tests only. */
    public static volatile Answerer answerer;

    public interface Answerer {
        Map<String, String> payV2(String orderInfo);
    }

    public PayTask(Activity activity) {
    }

    /** Blocks like the SDK's (callers run it off the main thread) and returns the result fields. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Answerer a = answerer;
        if (a != null) {
            return a.payV2(orderInfo);
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "unpaid");
        return result;
    }
}
