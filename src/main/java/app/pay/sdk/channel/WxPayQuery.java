package app.pay.sdk.channel;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.net.http.ResponseCallback;
import pay.net.PayHttpClient;
import pay.util.Logger;

/**
 * Asks the YouLuo server for a WeChat order's trade state (SUCCESS, NOTPAY, CLOSED, PAYERROR, ...)
 * by its prepay id. The reply is JSON with "trade_state".
 */
public class WxPayQuery {

    public interface QueryCallback {
        /**
         * Runs on the main thread; the state is null when the query failed.
         */
        void onResult(String tradeState);
    }

    public void query(final Context context, final String url, String prepayId, final QueryCallback callback) {
        final Map<String, Object> params = new HashMap<>();
        params.put("prepay_id", prepayId);
        final ResponseCallback reply = new ResponseCallback() {
            @Override
            public void onFailure(int code, String msg) {
                Logger.info(msg);
                callback.onResult(null);
            }

            @Override
            public void onSuccess(String res) {
                String state = null;
                try {
                    state = new JSONObject(res).optString("trade_state", null);
                } catch (Exception e) {
                    Logger.error(e, res);
                }
                callback.onResult(state);
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                PayHttpClient.query(context, url, params, reply);
            }
        }).start();
    }
}
