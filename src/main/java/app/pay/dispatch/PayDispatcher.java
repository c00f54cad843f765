/*
 * Builds request parameter maps for three back-end queries and handles their replies. onMessage
 * queries order state with buildBizParams through PayQueryTask, while startPay modes 2 and 3 query
 * with agent parameters or an XML body and convert the XML replies to JSON before Gson parses
 * them. Each reply path reports to a PayBack, shows a toast from the stored context and finishes
 * an Activity. postPayMessage stores its callback in payCallback and posts a message that
 * onMessage handles, while startPay uses the callback passed to it instead. canPay and openPayUrl
 * check installed packages and start ACTION_VIEW intents from the same stored context.
 */
package app.pay.dispatch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;

import dxtx.dj.pay.pay_util.bean.PayDetailBean;
import dxtx.dj.pay.pay_util.bean.RequestPayBean;
import dxtx.dj.pay.pay_util.bean.TbPayBean;
import dxtx.dj.pay.pay_util.bean.ZxPayBean;
import dxtx.dj.pay.pay_util.ui.PayBack;

import java.util.HashMap;
import java.util.Map;

import pay.util.MemoryReleaser;
import pay.util.NetworkUtils;
import pay.util.WeakContextHandler;
import pay.util.Logger;
import pay.util.SignUtil;
import pay.util.StringUtil;
import pay.util.ToastUtil;
import pay.util.XmlToJsonConverter;
import com.google.gson.Gson;
import pay.task.HeemoneyQueryTask;
import pay.task.TubeiOrderQueryTask;
import pay.task.PayQueryTask;
import app.net.http.ResponseCallback;

import static dxtx.dj.pay.pay_util.enums.LanguageHint.CHINA;

/**
 * Builds payment request parameters, queries payment results and opens payment URLs.
 */
public class PayDispatcher implements WeakContextHandler.ContextMessageListener {
    /**
     * Used for tasks, toasts and intents, and cast to Activity in onMessage, so it must be an
     * Activity whenever postPayMessage is used.
     */
    private Context context;
    /**
     * Written only by postPayMessage and read only by onMessage; startPay ignores it and reports
     * to its own callback argument.
     */
    private PayBack payCallback;

    public PayDispatcher(Context context) {
        this.context = context;
    }

    /**
     * Message.what of the message that starts the pay result query in onMessage.
     */
    private static final int QUERY_PAY_RESULT = 0;


    /**
     * canPay calls this for payment type "1". The package name is checked through NetworkUtils.
     */
    private final boolean isAlipayInstalled(Context context) {
        return NetworkUtils.isAppInstalled(context, "com.eg.android.AlipayGphone");
    }

    /**
     * canPay calls this for payment type "2".
     */
    private final boolean isWxInstalled(Context context) {
        return NetworkUtils.isAppInstalled(context, "com.tencent.mm");
    }

    private Map<String, Object> buildBizParams(PayDetailBean payDetail) {
        // The timestamp is in whole seconds, so 1234567 ms becomes 1234. The same value goes into
        // both the params and the signed string.
        long timestamp = System.currentTimeMillis() / 1000;
        Map<String, Object> params = new HashMap<>();
        params.put("code", payDetail.getBizcode());
        // The same bizcode is sent under both "code" and "bizcode", and the signed string below
        // includes it twice to match.
        params.put("bizcode", payDetail.getBizcode());
        params.put("appid", payDetail.getAppIds());
        // Stored as a string but appended below as a long; both produce the same digits, so the
        // sign still covers the sent value.
        params.put("timestamp", timestamp + "");
        String appKey = payDetail.getAppKeys();
        // Keys are in alphabetical order with the app key appended last, e.g.
        // appid=A&bizcode=B&code=B&timestamp=1234&key=K. The app key is never put in params. A
        // field added, renamed or reordered in params has to be mirrored here, since the sign
        // covers exactly these values.
        StringBuilder signStr = new StringBuilder();
        String signString = signStr.append("appid=").append(payDetail.getAppIds())
                .append("&bizcode=").append(payDetail.getBizcode())
                .append("&code=").append(payDetail.getBizcode())
                .append("&timestamp=").append(timestamp)
                .append("&key=").append(appKey).toString();
        // This query is signed with SignUtil.md5, while buildAgentParams uses SignUtil.sign.
        String sign = SignUtil.md5(signString);

        params.put("sign", sign);
        // the string before signing contains the app key, so it is not logged
        Logger.debug("MD签名后:" + sign + "\n" + "请求参数:" + params.toString());

        return params;
    }

    /**
     * Builds the mode 2 query parameters. The signed string covers version, agent_id,
     * agent_bill_id and agent_bill_time, followed by the key. remark and return_mode are sent but
     * are not part of the signed string. The key appears only in the signed string and never in
     * params.
     */
    private Map<String, Object> buildAgentParams(PayDetailBean payDetail) {
        Map<String, Object> params = new HashMap<>();
        // "1" here must match the literal "version=1" at the start of the signed string.
        params.put("version", "1");
        params.put("agent_id", payDetail.getAgent_id());
        params.put("agent_bill_id", payDetail.getAgent_bill_id());
        params.put("agent_bill_time", payDetail.getAgent_bill_time());
        params.put("remark", payDetail.getRemark());
        params.put("return_mode", "1");
        StringBuilder signStr = new StringBuilder();
        String signString = signStr.append("version=1").append("&agent_id=").append(payDetail.getAgent_id())
                .append("&agent_bill_id=").append(payDetail.getAgent_bill_id())
                .append("&agent_bill_time=").append(payDetail.getAgent_bill_time())
                .append("&key=").append(payDetail.getKey()).toString();

        String sign = SignUtil.sign(signString);
        params.put("sign", sign);
        return params;
    }

    /**
     * Nothing is signed or computed here. nonce_str, mch_id, out_trade_no and sign come from
     * payDetail unchanged and are written in a fixed element order. The whole document is sent as
     * one value under the key "xml".
     */
    private Map<String, Object> buildXmlParams(PayDetailBean payDetail) {
        Map<String, Object> params = new HashMap<>();
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<xml>")
                .append("  <nonce_str>").append(payDetail.getNonce_str()).append("</nonce_str>")
                .append("  <mch_id>").append(payDetail.getMch_id()).append("</mch_id>")
                .append("  <out_trade_no>").append(payDetail.getOut_trade_no()).append("</out_trade_no>")
                .append("  <sign>").append(payDetail.getSign()).append("</sign>")
                .append("</xml>");
        params.put("xml", xmlBuilder.toString());
        return params;
    }

    /**
     * Returns 1 only when the payment type is "2" and the subtype is "6", and 0 otherwise. A null
     * payment type throws NullPointerException. In startPay, 1 does nothing and 0 falls into the
     * default failure branch.
     */
    public int resolvePayMode(PayDetailBean payDetail) {
        if (payDetail.getPayMentType().equals("2") && payDetail.getSubType().equals("6"))
            return 1;
        return 0;
    }

    /**
     * Selects the reply handling by payMode. Tasks and toasts use the stored context, while the
     * activity argument is the one that gets finished. Modes 2 and 3 are asynchronous, so this
     * method returns before the callback is called.
     */
    public void startPay(final Activity activity, int payMode, final String orderNO, final PayDetailBean payDetail, final PayBack callback) {
        switch (payMode) {
            case 1:
                break;
            case 2: // 中信
                // The parameters are built before the task starts, so a null payDetail throws here
                // in the caller's thread rather than inside the callback.
                HeemoneyQueryTask.execute(context, buildAgentParams(payDetail), new ResponseCallback() {
                    @Override
                    public void onSuccess(String json) {
                        try {
                            // The reply is XML. It is converted to JSON so Gson can map it onto
                            // ZxPayBean and read its root.
                            Object convert = new XmlToJsonConverter.Builder(json)
                                    .build()
                                    .toJson();
                            String jsonStr = convert.toString();
                            ZxPayBean zxPayBean = new Gson().fromJson(jsonStr, ZxPayBean.class);
                            String ret_code = zxPayBean.getRoot().getRet_code();
                            String result = zxPayBean.getRoot().getResult();
                            // For example, ret_code "0000" with result "1" is a success, while
                            // "0000" with result "2" is a failure. ret_code "9999" is a failure
                            // without result being read. With an accepted ret_code and a null
                            // result, equals throws and the catch reports a failure.
                            if (!StringUtil.isEmpty(ret_code) && (ret_code.equals("0") || ret_code.equals("0000"))) {
                                if (result.equals("1")) {
                                    if (callback != null) {
                                        callback.success();
                                    }
                                    ToastUtil.getInstance(context).show(CHINA.PaySuccess.getErrorMsg());
                                    Logger.info(CHINA.ZHONGXIN.getErrorMsg() + " " +
                                            CHINA.WXAPP.getErrorMsg() + " " +
                                            CHINA.PaySuccess.getErrorMsg());
                                    // Every outcome in mode 2 finishes the activity in its own
                                    // branch, including the catch and onFailure.
                                    activity.finish();
                                } else {
                                    if (callback != null) {
                                    callback.failure(-1, CHINA.PayFail.getErrorMsg());
                                    }
                                    ToastUtil.getInstance(context).show(CHINA.PayFail.getErrorMsg());
                                    Logger.info(CHINA.ZHONGXIN.getErrorMsg() + " " +
                                            CHINA.WXAPP.getErrorMsg() + " " +
                                            CHINA.PayFail.getErrorMsg());
                                    activity.finish();
                                }
                            } else {
                                if (callback != null) {
                                    callback.failure(-1, CHINA.PayFail.getErrorMsg());
                                }
                                ToastUtil.getInstance(context).show(CHINA.PayFail.getErrorMsg());
                                Logger.info(CHINA.ZHONGXIN.getErrorMsg() + " " +
                                        CHINA.WXAPP.getErrorMsg() + " " +
                                        CHINA.PayFail.getErrorMsg());
                                activity.finish();
                            }
                        } catch (Exception e) {
                            // Parse errors, including malformed XML or a missing root, end the same
                            // way as a rejected payment.
                            Logger.error(e, CHINA.JSONAExceptop.getErrorMsg() + ":" );
                            if (callback != null) {
                                callback.failure(-1, CHINA.PayFail.getErrorMsg());
                            }
                            ToastUtil.getInstance(context).show(CHINA.PayFail.getErrorMsg());
                            Logger.info(CHINA.ZHONGXIN.getErrorMsg() + " " +
                                    CHINA.WXAPP.getErrorMsg() + " " +
                                    CHINA.PayFail.getErrorMsg());
                            activity.finish();
                        }

                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        if (callback != null) {
                            // The transport error code is replaced with -1, but the task's message
                            // is passed on. The toast still shows the generic failure text.
                            callback.failure(-1, msg);
                        }
                        ToastUtil.getInstance(context).show(CHINA.PayFail.getErrorMsg());
                        Logger.info(CHINA.ZHONGXIN.getErrorMsg() + " " +
                                        CHINA.WXAPP.getErrorMsg() + " " +
                                        CHINA.PayFail.getErrorMsg()
                        );
                        activity.finish();
                    }
                });
                break;
            case 3:
                TubeiOrderQueryTask.execute(context, buildXmlParams(payDetail), new ResponseCallback() {
                    @Override
                    public void onSuccess(String json) {
                        try {
                            // As in mode 2, the XML conversion is inside the try, so malformed
                            // XML also reaches the catch.
                            Object convert = new XmlToJsonConverter.Builder(json)
                                    .build()
                                    .toJson();
                            String jsonStr = convert.toString();
                            TbPayBean tbBean = new Gson().fromJson(jsonStr, TbPayBean.class);

                            // All three must hold for a success: return_code and trade_state equal
                            // "SUCCESS" here, and result_code equals "SUCCESS" below. A null
                            // return_code or trade_state, or a null getXml(), throws inside the
                            // try and is reported as a generic failure by the catch.
                            if (tbBean != null && tbBean.getXml().getReturn_code().equals("SUCCESS") && tbBean.getXml().getTrade_state().equals("SUCCESS")) {
                                String result_code = tbBean.getXml().getResult_code();
                                // The constant-first comparison makes a null result_code take the
                                // failure branch instead of throwing.
                                if ("SUCCESS".equals(result_code)) {
                                    if (callback != null) {
                                        callback.success();
                                    }
                                    ToastUtil.getInstance(context).show(CHINA.PaySuccess.getErrorMsg());
                                    Logger.info(CHINA.TUBEI.getErrorMsg() + " " +
                                            CHINA.WXAPP.getErrorMsg() + " " +
                                            CHINA.PaySuccess.getErrorMsg());
                                } else {
                                    if (callback != null) {
                                        // The failure text is taken from err_code_des first, then
                                        // return_msg, and falls back to the generic failure
                                        // message.
                                        if (tbBean != null && tbBean.getXml().getErr_code_des() != null) {
                                            callback.failure(-1, tbBean.getXml().getErr_code_des());
                                            Logger.info(tbBean.getXml().getErr_code_des());
                                        } else if (tbBean != null && tbBean.getXml().getReturn_msg() != null) {
                                            callback.failure(-1, tbBean.getXml().getReturn_msg());
                                            Logger.info(tbBean.getXml().getReturn_msg());
                                        } else {
                                            callback.failure(-1, CHINA.PayFail.getErrorMsg());
                                        }
                                    }
                                    ToastUtil.getInstance(context).show(CHINA.PayFail.getErrorMsg());
                                    Logger.info(CHINA.TUBEI.getErrorMsg() + " " +
                                            CHINA.WXAPP.getErrorMsg() + " " +
                                            CHINA.PayFail.getErrorMsg());

                                }
                            } else {
                                if (callback != null) {
                                    // Only return_msg is consulted here. err_code_des is used only
                                    // when the first checks pass but result_code is not "SUCCESS".
                                    if (tbBean != null && tbBean.getXml().getReturn_msg() != null) {
                                        callback.failure(-1, tbBean.getXml().getReturn_msg());
                                    } else {
                                        callback.failure(-1, CHINA.PayFail.getErrorMsg());
                                    }
                                }
                                ToastUtil.getInstance(context).show(CHINA.PayFail.getErrorMsg());
                                Logger.info(CHINA.TUBEI.getErrorMsg() + " " +
                                                CHINA.WXAPP.getErrorMsg() + " " +
                                                CHINA.PayFail.getErrorMsg()
                                );
                            }
                        } catch (Exception e) {
                            Logger.error(e, CHINA.JSONAExceptop.getErrorMsg() + ":" );
                            if (callback != null) {
                                callback.failure(-1, CHINA.PayFail.getErrorMsg());
                            }
                            ToastUtil.getInstance(context).show(CHINA.PayFail.getErrorMsg());
                            Logger.info(CHINA.TUBEI.getErrorMsg() + " " +
                                    CHINA.WXAPP.getErrorMsg() + " " +
                                    CHINA.PayFail.getErrorMsg()
                            );

                        }
                        // Unlike mode 2, the activity is finished once after the try and catch, so
                        // it is finished for every onSuccess outcome.
                        activity.finish();
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        if (callback != null) {
                            callback.failure(-1, msg);
                        }
                        ToastUtil.getInstance(context).show(CHINA.PayFail.getErrorMsg());
                        Logger.info(CHINA.TUBEI.getErrorMsg() + " " +
                                        CHINA.WXAPP.getErrorMsg() + " " +
                                        CHINA.PayFail.getErrorMsg()
                        );
                        activity.finish();
                    }
                });
                break;

            // This covers 0 from resolvePayMode and any other unknown mode. It reports failure and
            // finishes synchronously. Case 1 returns without calling the callback or finishing the
            // activity.
            default:
                if (callback != null) {
                    callback.failure(-1, CHINA.PayFail.getErrorMsg());
                }
                ToastUtil.getInstance(context).show(CHINA.PayFail.getErrorMsg());
                activity.finish();
                break;
        }
    }

    public void postPayMessage(PayDetailBean payDetail, PayBack callback, int type) {
        // This callback is read later by onMessage when the query result arrives.
        this.payCallback = callback;
        // A new handler is created on each call, with this object as its listener, so onMessage
        // receives the message.
        WeakContextHandler handler = new WeakContextHandler(context);
        handler.setContextCallback(this);
        Message msg = handler.obtainMessage(QUERY_PAY_RESULT);
        msg.obj = payDetail;
        // A delay of 0 still queues the message, so the query runs when the handler delivers it
        // rather than inside this call.
        handler.sendMessageDelayed(msg, 0);
    }

    public void release(Object callback) {
        MemoryReleaser memoryReleaser = new MemoryReleaser();

        memoryReleaser.releaseMemoryWithContext(context, new Object[]{});
    }

    /**
     * Returns false when callback is null or the payment type is neither "1" nor "2".
     * Otherwise the result reflects whether the matching package is installed. A null payment type
     * throws NullPointerException from the string switch.
     */
    public boolean canPay(PayDetailBean payDetail, PayBack callback) {
        boolean canPay = false;
        if (callback != null) {
            switch (payDetail.getPayMentType()) {
                case "1":     //支付宝
                    canPay = isAlipayInstalled(context);
                    break;
                case "2":     //微信
                    canPay = isWxInstalled(context);
                    break;
            }
        }
        return canPay;
    }

    /**
     * Returns false only when starting the intent for a URL matched by isAlipayUrl throws. For the
     * other two branches, exceptions from startActivity propagate to the caller. isWeixinUrl is
     * checked first, so a URL that matches both checks takes the first branch.
     */
    public boolean openPayUrl(String url) {
        boolean canContinue = true;
        if (isWeixinUrl(url)) {//微信支付
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } else if (isAlipayUrl(url)) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                canContinue = false;
            }
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        }
        return canContinue;
    }

    public boolean isWeixinUrl(String url) {
        return url.contains("weixin://wap/pay?") || url.contains("weixin://");
    }

    public boolean isAlipayUrl(String url) {
        // A URL matches if it contains "platformapi/startapp", or, on SDK level 8 and above,
        // contains both "platformapi" and "startapp" anywhere, for example
        // ".../platformapi/x/startapp". It also matches if it contains "alipay", which already
        // covers "openapi.alipay".
        if ((url.contains("platformapi/startapp")) ||
                ((Build.VERSION.SDK_INT) > 7 && url.contains("platformapi") && url.contains("startapp")) ||
                url.contains("openapi.alipay") || url.contains("alipay")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isBaiduUrl(String url) {
        // A plain substring test, so the text can match anywhere in the URL, including the path or
        // query.
        return url.contains("baidu.com");
    }

    @Override
    public void onMessage(Message msg, Context context) {
        // The cast runs before the switch for every message and uses the stored context rather
        // than the parameter. A stored context that is not an Activity throws ClassCastException
        // here.
        final Activity activity = (Activity) this.context;
        switch (msg.what) {
            case QUERY_PAY_RESULT:
            PayDetailBean payDetail = (PayDetailBean) msg.obj;
            // payDetail is captured by the callback, and its bizcode is reused in the error
            // messages in the catch block.
            PayQueryTask.execute(this.context, buildBizParams(payDetail), new ResponseCallback() {
                @Override
                public void onSuccess(String json) {
                    try {
                        RequestPayBean requestPayBean = new Gson().fromJson(json, RequestPayBean.class);
                        // errorCode 100 with o_state 1 is treated as paid, and errorCode 100 with
                        // o_state 0 as unpaid. The null checks come before the comparisons so that
                        // unboxing a missing Integer does not throw.
                        if (requestPayBean.getErrorCode() != null && requestPayBean.getErrorCode() == 100
                                && requestPayBean.getO_state() != null && requestPayBean.getO_state() == 1) {
                            if (payCallback != null) {
                                payCallback.success();
                            }
                            ToastUtil.getInstance(PayDispatcher.this.context).show(CHINA.PaySuccess.getErrorMsg());
                            Logger.info(CHINA.PaySuccess.getErrorMsg());
                        } else if (requestPayBean.getErrorCode() != null && requestPayBean.getErrorCode() == 100
                                && requestPayBean.getO_state() != null && requestPayBean.getO_state() == 0) {
                            if (payCallback != null) {
                                payCallback.failure(-1, CHINA.PayFail.getErrorMsg());
                            }
                            ToastUtil.getInstance(PayDispatcher.this.context).show(CHINA.PayFail.getErrorMsg());
                            Logger.info(CHINA.PayFail.getErrorMsg());
                        } else {
                            // Reached when errorCode is missing or not 100, or when o_state is
                            // missing or neither 0 nor 1. The callback gets PayRequestFail, while
                            // the toast shows the server's message.
                            if (payCallback != null) {
                                payCallback.failure(-1, CHINA.PayRequestFail.getErrorMsg());
                            }
                            ToastUtil.getInstance(PayDispatcher.this.context).show(requestPayBean.getMessage());
                            Logger.info(requestPayBean.getMessage());
                        }
                        activity.finish();
                    } catch (Exception e) {
                        if (payCallback != null) {
                            payCallback.failure(-1, CHINA.PayRequestFail.getErrorMsg() + e.toString() + ",订单号:" + payDetail.getBizcode());
                        }
                        ToastUtil.getInstance(PayDispatcher.this.context).show("订单号:" + payDetail.getBizcode() + "," + CHINA.PayRequestFail.getErrorMsg());
                        Logger.error(e, CHINA.Unknown_Exception.getErrorMsg() + ",订单号:" + payDetail.getBizcode());
                        activity.finish();
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                    if (payCallback != null) {
                        // The transport code is replaced with -1, and the task's message is both
                        // passed to the callback and shown in the toast.
                        payCallback.failure(-1, msg);
                    }
                    ToastUtil.getInstance(PayDispatcher.this.context).show(msg);
                    activity.finish();
                }
            });

            break;
            default:
                break;

        }

    }
}
