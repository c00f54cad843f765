/*
 * Routes an Alipay payment request to one of three paths: the Alipay SDK run on a background
 * thread, AlPaySyntonyActivity, or PayWebActivity. startPay checks that the Alipay app is
 * installed and that the type codes are valid, then serializes the bean to JSON and posts it
 * through WeakContextHandler, so the launch itself happens in onMessage. SDK results come back as
 * message -1 and are reported through forwardingCallback, which also calls the LoadingView so the
 * caller's progress UI closes. startPay must run before any result arrives, because it stores the
 * PayBack that forwardingCallback relays to.
 */
package app.pay.dispatch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;

import dxtx.dj.pay.pay_util.bean.PayDetailBean;
import dxtx.dj.pay.pay_util.enums.LanguageHint;
import dxtx.dj.pay.pay_util.enums.PayRequestType;
import dxtx.dj.pay.pay_util.ui.PayBack;
import dxtx.dj.pay.ui.AlPaySyntonyActivity;
import dxtx.dj.pay.ui.PayWebActivity;

import java.util.Map;

import app.pay.sdk.callback.LoadingView;
import com.google.gson.Gson;
import pay.util.Logger;
import pay.util.MemoryReleaser;
import pay.util.NetworkUtils;
import pay.util.PayResult;
import pay.util.ToastUtil;
import pay.util.WeakContextHandler;

public class AlipayDispatcher implements WeakContextHandler.ContextMessageListener {
    private Context context;
    private LoadingView finishCallback;
    private WeakContextHandler handler;
    private PayBack callback;

    /**
     * The launched activities are given this object, and SDK results are reported through it, so
     * each outcome reaches both the caller's PayBack and the finish callback. The null checks let
     * it still fire if callback has not been set.
     */
    PayBack forwardingCallback = new PayBack() {
        @Override
        public void failure(int errorCode, String message) {
            if (callback != null) {
                callback.failure(errorCode, message);
            }
            if (finishCallback != null) {
                finishCallback.onDone(null);
            }
        }

        @Override
        public void success() {
            if (callback != null) {
                callback.success();
            }
            if (finishCallback != null) {
                finishCallback.onDone(null);
            }
        }
    };

    /**
     * The handler is built from the same context and registers this object, so messages posted by
     * startPay and by the pay thread are delivered back to onMessage.
     */
    public AlipayDispatcher(Context context, LoadingView finishCallback) {
        this.context = context;
        this.finishCallback = finishCallback;
        handler = new WeakContextHandler(context);
        handler.setContextCallback(this);
    }

    /**
     * Looks for the Alipay client by its package name through NetworkUtils.
     */
    private final boolean isAlipayInstalled(Context context) {
        return NetworkUtils.isAppInstalled(context, "com.eg.android.AlipayGphone");
    }

    /**
     * Both codes go through Integer.parseInt, so a null or non-numeric payment type or sub type
     * throws NumberFormatException before any callback fires. Only payment type 1 is handled, and
     * its sub type picks the message code: 1 for the SDK, 2 for AlPaySyntonyActivity, 3 for the
     * web page. Each rejection path calls the finish callback first, then shows a toast and calls
     * payBack.failure with -1.
     */
    public void startPay(final PayDetailBean bean, PayBack payBack) {
        // When the app is missing, callback is never stored, so the failure goes straight to
        // payBack instead of through forwardingCallback.
        if (!isAlipayInstalled(context)) {
            finishCallback.onDone(null);
            payBack.failure(-1, LanguageHint.CHINA.NoAlipayApk_Null.getErrorMsg());
            ToastUtil.getInstance(context).show(LanguageHint.CHINA.NoAlipayApk_Null.getErrorMsg());
            return;
        }
        this.callback = payBack;
        int payProductType = Integer.parseInt(bean.getPayMentType());
        int payChannelType = Integer.parseInt(bean.getSubType());
        Message msg;
        switch (payProductType) {
            case 1:
                switch (payChannelType) {
                    case 1:// Alipay SDK app payment
                        if (!NetworkUtils.isEmpty(bean.getData()) && !bean.getData().startsWith("http://") &&
                                !bean.getData().startsWith("https://")) {
                            msg = handler.obtainMessage(1);
                            // The bean travels as a JSON string in msg.obj and is parsed back in
                            // onMessage, so only fields Gson can serialize survive the round trip.
                            msg.obj = new Gson().toJson(bean);
                            handler.sendMessageDelayed(msg, 0);
                        } else {
                            finishCallback.onDone(null);
                            ToastUtil.getInstance(context).show(LanguageHint.CHINA.PayFail.getErrorMsg());
                            payBack.failure(-1, LanguageHint.CHINA.PayFail.getErrorMsg());
                        }
                        break;
                    case 2:// AlPaySyntonyActivity page
                        msg = handler.obtainMessage(2);
                        msg.obj = new Gson().toJson(bean);
                        handler.sendMessageDelayed(msg, 0);
                        break;
                    case 3:// web payment page
                        msg = handler.obtainMessage(3);
                        msg.obj = new Gson().toJson(bean);
                        handler.sendMessageDelayed(msg, 0);
                        break;
                    default:
                        finishCallback.onDone(null);
                        // The toast shows the SDK_Null text, while payBack receives the PayFail
                        // text.
                        ToastUtil.getInstance(context).show(LanguageHint.CHINA.SDK_Null.getErrorMsg());
                        payBack.failure(-1, LanguageHint.CHINA.PayFail.getErrorMsg());
                        break;
                }
                break;
            default:
                finishCallback.onDone(null);
                ToastUtil.getInstance(context).show(LanguageHint.CHINA.SDK_Null.getErrorMsg());
                payBack.failure(-1, LanguageHint.CHINA.PayFail.getErrorMsg());
                break;
        }

    }

    /**
     * Hands the context, the finish callback, the handler and the stored callback to
     * MemoryReleaser, along with the values -1 and 2.
     */
    public void release(Object o) {
        new MemoryReleaser().releaseMemoryWithContext(context, new Object[]{finishCallback, handler, -1,
                2, callback});
    }

    @Override
    public void onMessage(Message msg, Context context) {
        // The stored context, not the argument, is cast to Activity at the top, before the switch.
        // A dispatcher built with a non-Activity context therefore throws ClassCastException for
        // every message, result messages included.
        final Activity activity = (Activity) this.context;
        switch (msg.what) {
            case 1: {
                final PayDetailBean detail = new Gson().fromJson((String) msg.obj, PayDetailBean.class);
                Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // PayTask.payV2 runs on a separate thread. Its result map is posted back
                        // as message -1, so the callbacks and toasts in that case run on the
                        // handler's thread, not on the pay thread.
                        PayTask alipay = new PayTask((Activity) AlipayDispatcher.this.context);
                        Map<String, String> result = alipay.payV2(detail.getData(), true);
                        Message msg = handler.obtainMessage(-1);
                        msg.obj = result;
                        handler.sendMessage(msg);
                    }
                };
                Thread payThread = new Thread(payRunnable);
                payThread.start();
                Logger.log(LanguageHint.CHINA.START.getErrorMsg() + " " + LanguageHint.CHINA.ALAPP.getErrorMsg() + LanguageHint.CHINA.OFFICIAL.getErrorMsg());
                break;
            }
            case 2: {
                PayDetailBean bean = new Gson().fromJson((String) msg.obj, PayDetailBean.class);
                // The static PayBack is set before the activity starts, so the activity can report
                // through forwardingCallback. Because it is static, another dispatcher calling
                // this would replace it.
                AlPaySyntonyActivity.setPayBack(forwardingCallback);
                Intent i = new Intent(this.context, AlPaySyntonyActivity.class);
                i.putExtra("Data", new Gson().toJson(bean));
                this.context.startActivity(i);
                // Passing 0 and 0 turns off the transition animation for the launched screen.
                activity.overridePendingTransition(0, 0);
                Logger.log(LanguageHint.CHINA.START.getErrorMsg() + " " + LanguageHint.CHINA.ALAPP.getErrorMsg() + LanguageHint.CHINA.HUIYUAN.getErrorMsg());
                break;
            }
            case -1: {
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                String resultInfo = payResult.getMemo();
                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为9000则代表支付成功
                Logger.log("resultInfo" + resultInfo + "\tresultStatus" + resultStatus);
                // Only the exact status string "9000" counts as success. Any other status,
                // including null, is reported as failure with -1 and the PayFail text.
                if (TextUtils.equals(resultStatus, "9000")) {
                    forwardingCallback.success();
                    ToastUtil.getInstance(context).show(LanguageHint.CHINA.PaySuccess.getErrorMsg());
                    Logger.log(LanguageHint.CHINA.PaySuccess.getErrorMsg() + " : " + resultInfo);
                } else {
                    forwardingCallback.failure(-1, LanguageHint.CHINA.PayFail.getErrorMsg());
                    ToastUtil.getInstance(context).show(LanguageHint.CHINA.PayFail.getErrorMsg());
                    Logger.log(LanguageHint.CHINA.PayFail.getErrorMsg() + " :" + resultInfo);
                }
                finishCallback.onDone(null);
                break;
            }
            case 3:
                // The web page receives the bean's data as the page to load and a query URL built
                // from the charge code and the business id. Unlike case 2, setPayBack is called
                // after startActivity here.
                PayDetailBean bean = new Gson().fromJson((String) msg.obj, PayDetailBean.class);
                String httpUrl = "https://gateway.example/openGateway/openService/query/" + bean.getCHARGE_CODE() + "/" +
                        bean.getBUSI_ID() + "?_type=json";
                Intent i = new Intent(this.context, PayWebActivity.class);
                i.putExtra("httpUrl", bean.getData());
                i.putExtra("httpRequestUrl", httpUrl);
                i.putExtra("payType", PayRequestType.valuePaytype(1));
                i.putExtra("jsonData", new Gson().toJson(bean));
                this.context.startActivity(i);
                PayWebActivity.setPayBack(forwardingCallback);
                activity.overridePendingTransition(0, 0);
                Logger.log(LanguageHint.CHINA.START.getErrorMsg() + " " + LanguageHint.CHINA.ALAPP.getErrorMsg()
                        + LanguageHint.CHINA.PUFA.getErrorMsg() + LanguageHint.CHINA.WAP.getErrorMsg());
                break;
            default:
                break;
        }
    }
}
