/*
 * Routes a prepared payment to a channel SDK chosen by an action string, and later turns a queried
 * payment status into callbacks, toasts and log lines. dispatchPay stores the bean and its detail,
 * then starts the chosen channel. sendResultMessage posts a bean through a WeakContextHandler to
 * onMessage, which starts queryWxPayResult. The query callback maps the returned status onto
 * payCallback and finishes the hosting activity, so setPayCallback must be called before a result
 * arrives. The context must be an Activity, because several paths cast it.
 */
package app.pay.dispatch;

import android.app.Activity;
import android.content.Context;
import android.os.Message;

import com.heepay.plugin.api.HeepayPlugin;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import dxtx.dj.pay.pay_util.bean.PayDetailBean;
import dxtx.dj.pay.pay_util.bean.WxPaySyntonyBean;
import dxtx.dj.pay.pay_util.enums.LanguageHint;
import dxtx.dj.pay.pay_util.ui.PayBack;

import app.pay.sdk.channel.WxPayQuery;
import app.pay.sdk.channel.YouLuoPayer;
import com.google.gson.Gson;
import pay.util.Logger;
import pay.util.MemoryReleaser;
import pay.util.ToastUtil;
import pay.util.WeakContextHandler;

/*******************************************************************************
 * 支付结果处理
 *
 */
public class PayResultHandler implements WeakContextHandler.ContextMessageListener {
    /**
     * Cast to Activity in dispatchPay and queryWxPayResult, so those paths only work when an
     * Activity was passed in.
     */
    private Context context;
    private WeakContextHandler handler;
    private PayBack payCallback;
    private WxPaySyntonyBean syntonyBean;
    private PayDetailBean payDetail;

    public PayResultHandler(Context context) {
        this.context = context;
        // Registering this as the listener is what routes posted messages back into onMessage.
        handler = new WeakContextHandler(context);
        handler.setContextCallback(this);
    }

    public void sendResultMessage(WxPaySyntonyBean syntonyBean) {
        // What 0 is the only code onMessage acts on. A zero delay still queues the message rather
        // than handling it inline, so the query starts after the current call has returned.
        Message msg = handler.obtainMessage(0);
        msg.obj = syntonyBean;
        handler.sendMessageDelayed(msg, 0);
    }

    public void setPayCallback(PayBack payCallback) {
        this.payCallback = payCallback;
    }

    /**
     * 释放持有的引用
     */
    public void release(Object state) {
        // Hands the handler, the current bean, the callback and the detail to MemoryReleaser
        // together with the context.
        new MemoryReleaser().releaseMemoryWithContext(context, new Object[]{handler, syntonyBean, payCallback, payDetail});
    }

    /**
     * The bean and its detail are kept in fields so onMessage and release can reach them later.
     * The action values are the same strings WxPayDispatcher puts under the "type" extra, and an
     * action matching no case does nothing.
     */
    public void dispatchPay(String action, WxPaySyntonyBean syntonyBean) {
        this.syntonyBean = syntonyBean;
        this.payDetail = syntonyBean.getPayDetailBean();
        switch (action) {
            case "HYPay"://汇元微信支付
                HeepayPlugin.pay((Activity) context, payDetail.token_id);
                break;
            case "YLPay"://优络微信支付
                // The data URL gets "&type=android" appended, so "...?order=1" becomes
                // "...?order=1&type=android"; queryWxPayResult builds its query URL the same way.
                String url = payDetail.getData()+"&type=android";
                new YouLuoPayer(context, true).pay(url);
                break;
            case "WFTPay"://威富通微信支付
                break;
            case "WFTWabPay"://威富通微信wap支付
                break;
            case "WxAPP"://微信原生APP支付
                // The app id is registered before sendReq, and every PayReq field is copied from
                // the detail bean.
                IWXAPI wxapi = WXAPIFactory.createWXAPI(context, null);
                wxapi.registerApp(payDetail.getAppid());
                PayReq payReq = new PayReq();
                payReq.appId = payDetail.getAppid();
                payReq.partnerId = payDetail.getPartnerid();
                payReq.prepayId = payDetail.getPrepayid();
                payReq.packageValue = payDetail.getPkg();
                payReq.nonceStr = payDetail.getNoncestr();
                payReq.timeStamp = payDetail.getTimestamp();
                payReq.sign = payDetail.getSign();
                wxapi.sendReq(payReq);
                // Logs the whole request as JSON, including its sign.
                Logger.log(LanguageHint.CHINA.START.getErrorMsg()+LanguageHint.CHINA.WXAPP.getErrorMsg()+":"+(new Gson().toJson(payReq)));
                ((Activity) context).finish();
                break;
        }
    }

    /**
     * 查询微信支付结果
     */
    private void queryWxPayResult(PayDetailBean responseMsg) {
        final Activity activity = (Activity) context;
        WxPayQuery wxPayQuery = new WxPayQuery();
        // Queries by the data URL with the same suffix plus the prepay id. The callback runs
        // whenever WxPayQuery delivers its result.
        wxPayQuery.query(context, responseMsg.getData() + "&type=android", responseMsg.getPrepay_id(), new WxPayQuery.QueryCallback() {

            @Override
            public void onResult(String s) {
                // Without a callback nothing is reported or shown, and the activity is not
                // finished.
                if (payCallback != null) {
                    if ("SUCCESS".equals(s)) {
                        payCallback.success();
                        ToastUtil.with(context).show(LanguageHint.CHINA.PaySuccess.getErrorMsg());
                        Logger.log(LanguageHint.CHINA.WXAPP.getErrorMsg()+LanguageHint.CHINA.PaySuccess.getErrorMsg());
                    } else if ("NOTPAY".equals(s)) {
                        payCallback.failure(-1,LanguageHint.CHINA.NoPay.getErrorMsg());
                        ToastUtil.with(context).show(LanguageHint.CHINA.NoPay.getErrorMsg());
                        Logger.log(LanguageHint.CHINA.WXAPP.getErrorMsg()+LanguageHint.CHINA.NoPay.getErrorMsg());
                    } else if ("CLOSED".equals(s)) {
                        payCallback.failure(-1,LanguageHint.CHINA.PayClose.getErrorMsg());
                        ToastUtil.with(context).show(LanguageHint.CHINA.PayClose.getErrorMsg());
                        Logger.log(LanguageHint.CHINA.WXAPP.getErrorMsg()+LanguageHint.CHINA.PayClose.getErrorMsg());
                    } else if ("PAYERROR".equals(s)) {
                        payCallback.failure(-1,LanguageHint.CHINA.PayFail.getErrorMsg());
                        ToastUtil.with(context).show(LanguageHint.CHINA.PayFail.getErrorMsg());
                        Logger.log(LanguageHint.CHINA.WXAPP.getErrorMsg()+LanguageHint.CHINA.PayFail.getErrorMsg());
                    } else {
                        payCallback.failure(-1,LanguageHint.CHINA.PayFail.getErrorMsg());
                        ToastUtil.with(context).show(LanguageHint.CHINA.PayFail.getErrorMsg());
                        Logger.log(LanguageHint.CHINA.WXAPP.getErrorMsg()+LanguageHint.CHINA.PayFail.getErrorMsg());
                    }
                    // Finishing happens after every status branch, once the result has been
                    // reported.
                    activity.finish();
                }
            }
        });
    }

    @Override
    public void onMessage(Message msg, Context context) {
        // A message without obj leaves syntonyBean unchanged and responseBean null, so no query
        // starts. A message with obj replaces the stored bean.
        PayDetailBean responseBean = null;
        if (msg.obj != null) {
            syntonyBean = (WxPaySyntonyBean) msg.obj;
            responseBean = syntonyBean.getPayDetailBean();
        }
        switch (msg.what) {
            case 0:
                if (responseBean != null)
                    queryWxPayResult(responseBean);
                break;
        }
    }
}
