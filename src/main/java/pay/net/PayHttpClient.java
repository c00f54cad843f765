/*
 * Builds and sends the pay tasks' HTTP requests through HttpHelper. Every URL first goes through
 * resolve, which can move it under a base URL kept in SharedPreferences. get and post put the
 * stored appId and appKey into the form fields. The methods that take a callback wrap it so its
 * answer is posted to the main thread. parse turns a JSON reply into a ResultModel with Gson.
 */
package pay.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import dxtx.dj.pay.pay_util.bean.ResultModel;
import dxtx.dj.pay.pay_util.ui.OrderBean;

import java.util.HashMap;
import java.util.Map;

import app.net.http.HttpHelper;
import app.net.http.ResponseCallback;
import com.google.gson.Gson;
import app.pay.sdk.store.PayPrefs;

/**
 * The pay tasks' requests, sent through HttpHelper. Answers given to a ResponseCallback reach it
 * on the main thread.
 */
public class PayHttpClient {

    /**
     * A URL https://HOST/PATH goes to PAYGATE_BASE/HOST/PATH when the app's setting
     * "paygate_base" (SharedPreferences "wahoo") is set; unset, the URL stays as it is.
     */
    public static String resolve(Context context, String url) {
        // The base is read on every call, so a changed setting applies to the next request.
        String base = context.getSharedPreferences("wahoo", Context.MODE_PRIVATE).getString("paygate_base", null);
        int scheme = url == null ? -1 : url.indexOf("://");
        // A missing or empty base, a null url or a url without "://" is returned unchanged.
        if (base == null || base.length() == 0 || scheme < 0) {
            return url;
        }
        return base + "/" + url.substring(scheme + 3);
    }

    /**
     * A new map on every call, so post can add order fields to it without affecting other
     * requests.
     */
    private static Map<String, Object> credentials(Context context) {
        Map<String, Object> params = new HashMap<>();
        params.put("appId", PayPrefs.getAppId(context));
        params.put("appKey", PayPrefs.getAppKey(context));
        return params;
    }

    /**
     * The handler is tied to the main looper whatever thread calls this, so both answers are
     * queued to the main thread, even when they arrive there.
     */
    private static ResponseCallback onMainThread(final ResponseCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        return new ResponseCallback() {
            @Override
            public void onFailure(final int code, final String msg) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(code, msg);
                    }
                });
            }

            @Override
            public void onSuccess(final String res) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(res);
                    }
                });
            }
        };
    }

    /**
     * Asks with the stored app key and id.
     */
    public static String get(Context context, String url) {
        return HttpHelper.postFormMap(resolve(context, url), credentials(context));
    }

    /**
     * Submits an order with the stored app key and id.
     */
    public static String post(Context context, String url, OrderBean order) {
        Map<String, Object> params = credentials(context);
        params.put("orderId", order.getOrderId());
        params.put("goods_name", order.getGoods_name());
        // The price goes as a string, and paymode_id as its enum constant's name, or null when
        // unset.
        params.put("price", String.valueOf(order.getPrice()));
        params.put("paymode_id", order.getPaymode_id() == null ? null : order.getPaymode_id().name());
        params.put("notify_url", order.getNotify_url());
        params.put("private_info", order.getPrivate_info());
        return HttpHelper.postFormMap(resolve(context, url), params);
    }

    public static String postForm(Context context, String url, Map<String, Object> params, ResponseCallback callback) {
        // The returned string is whatever HttpHelper returns; the callback also receives the
        // answer on the main thread.
        return HttpHelper.postFormStreamMap(resolve(context, url), params, onMainThread(callback));
    }

    /**
     * Sends the params' "xml" entry as the body.
     */
    public static String postXml(Context context, String url, Map<String, Object> params, ResponseCallback callback) {
        // TubeiOrderQueryTask parses this return value and also passes its callback here.
        return HttpHelper.postXmlAsync(resolve(context, url), params, onMainThread(callback));
    }

    public static void query(Context context, String url, Map<String, Object> params, ResponseCallback callback) {
        HttpHelper.postFormMapAsync(resolve(context, url), params, onMainThread(callback));
    }

    /**
     * Gson gives null for a null string and throws on malformed JSON; TubeiOrderQueryTask catches
     * that exception.
     */
    public static ResultModel parse(String json) {
        return new Gson().fromJson(json, ResultModel.class);
    }
}
