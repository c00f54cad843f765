/*
 * Each send builds a new dispatcher from the context, loading view and PayBack fixed at
 * construction. The dispatcher then reports the result to that PayBack. WxPayDispatcher casts the
 * context to Activity, so pass an Activity.
 */
package app.pay.sdk.send;

import android.content.Context;

import dxtx.dj.pay.pay_util.bean.PayDetailBean;
import dxtx.dj.pay.pay_util.ui.PayBack;

import app.pay.dispatch.AlipayDispatcher;
import app.pay.dispatch.WxPayDispatcher;
import app.pay.sdk.callback.LoadingView;

/**
 * Hands an order's pay details to the dispatcher of its channel.
 */
public class PaySender {
    private Context context;
    private PayBack payBack;
    private LoadingView loading;

    public PaySender(Context context, PayBack payBack, LoadingView loading) {
        this.context = context;
        this.payBack = payBack;
        this.loading = loading;
    }

    public void sendAlipay(PayDetailBean bean) {
        new AlipayDispatcher(context, loading).startPay(bean, payBack);
    }

    /**
     * Both WeChat senders take the same path. WxPayDispatcher picks the channel from the bean's
     * payment type and subtype, not from which sender was called.
     */
    public void sendWechat(PayDetailBean bean) {
        new WxPayDispatcher(context, loading).startPay(bean, payBack);
    }

    public void sendWechatApp(PayDetailBean bean) {
        new WxPayDispatcher(context, loading).startPay(bean, payBack);
    }
}
