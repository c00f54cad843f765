/*
 * Picks a payment route from a PayDetailBean's payment type and sub-type. It then opens either
 * PayWebActivity with the bean's data URL, or WxPaySyntonyActivity with the bean serialized as
 * JSON. Before or around each launch, the dispatcher registers itself as the launched activity's
 * static PayBack (and as WXPayEntryActivity's for the app route). Results therefore come back
 * through failure and success, which forward to the caller's callback and dismiss the loading
 * view. Unknown type combinations and a missing WeChat install report failure directly. The
 * context must be an Activity, because every launcher casts it.
 */
package app.pay.dispatch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import dxtx.dj.pay.pay_util.bean.PayDetailBean;
import dxtx.dj.pay.pay_util.bean.WxPaySyntonyBean;
import dxtx.dj.pay.pay_util.enums.LanguageHint;
import dxtx.dj.pay.pay_util.enums.PayRequestType;
import dxtx.dj.pay.pay_util.enums.WxPayType;
import dxtx.dj.pay.pay_util.ui.PayBack;
import dxtx.dj.pay.ui.PayWebActivity;
import dxtx.dj.pay.ui.WxPaySyntonyActivity;

import com.google.gson.Gson;
import pay.util.Logger;
import pay.util.MemoryReleaser;
import pay.util.NetworkUtils;
import pay.util.ToastUtil;
import app.pay.sdk.callback.LoadingView;
import me.bratalor.wahoovpn.wxapi.WXPayEntryActivity;

/*******************************************************************************
 * 按支付方式分发支付请求
 *
 */
public class WxPayDispatcher implements PayBack {
    /**
     * Must be an Activity, because each launcher casts it to call overridePendingTransition.
     */
    private Context context;
    /**
     * Dismissed through onDone(null) on early exits, in failure and success, and right after the
     * app route launches.
     */
    private LoadingView loading;
    /**
     * Set in startPay only after the install check passes, so failure and success forward to the
     * most recent caller.
     */
    private PayBack callback;
    /**
     * Holds the most recent intent built for WxPaySyntonyActivity. It is replaced on each WeChat
     * launch and released by release.
     */
    private Intent wxIntent;

    public WxPayDispatcher(Context context, LoadingView loading) {
        this.context = context;
        this.loading = loading;
    }

    /**
     * 打开网页支付
     */
    private void launchWebPay(PayDetailBean bean) {
        // The three web launchers differ only in the value passed to PayRequestType.valuePaytype:
        // 2 here, 3 for H5 and 4 for wap. The full bean also travels as JSON under "jsonData".
        Intent intent = new Intent(context, PayWebActivity.class);
        intent.putExtra("httpUrl", bean.getData());
        intent.putExtra("httpRequestUrl", "https://jhpay.heemoney.com/DirectPay/query.aspx");
        intent.putExtra("payType", PayRequestType.valuePaytype(2));
        intent.putExtra("jsonData", new Gson().toJson(bean));
        context.startActivity(intent);
        PayWebActivity.setPayBack(WxPayDispatcher.this);
        ((Activity) context).overridePendingTransition(0, 0);
    }

    /**
     * 打开h5支付
     */
    public void launchH5Pay(PayDetailBean bean) {
        Intent intent = new Intent(context, PayWebActivity.class);

        intent.putExtra("httpUrl", bean.getData());
        intent.putExtra("httpRequestUrl", "https://jhpay.heemoney.com/DirectPay/query.aspx");
        intent.putExtra("payType", PayRequestType.valuePaytype(3));
        intent.putExtra("jsonData", new Gson().toJson(bean));
        context.startActivity(intent);
        PayWebActivity.setPayBack(WxPayDispatcher.this);
        ((Activity) context).overridePendingTransition(0, 0);
    }

    /**
     * 判断微信是否安装
     */
    private final boolean isWeixinInstalled(Context context) {
        // Every route in startPay, the web ones included, requires this package to be installed.
        return NetworkUtils.isAppInstalled(context, "com.tencent.mm");
    }

    /**
     * 开启支付
     */
    public void startPay(PayDetailBean bean, PayBack callback) {
            // When the check fails, the stored callback is not replaced, so failure and success
            // still forward to any earlier caller.
            if (!isWeixinInstalled(context)) {
                loading.onDone(null);
                if (callback != null) {
                    callback.failure(-1, LanguageHint.CHINA.NoWxApk_Null.getErrorMsg());
                }
                ToastUtil.with(context).show(LanguageHint.CHINA.NoWxApk_Null.getErrorMsg());
            } else {
            // Both fields are parsed as decimal ints, so a null or non-numeric value throws
            // NumberFormatException out of startPay after the install check.
            int payMentType = Integer.parseInt(bean.getPayMentType());
            int subType = Integer.parseInt(bean.getSubType());
            this.callback = callback;
            // For example, payMentType "2" with subType "4" opens launchWebPay, and "5" with "1"
            // opens launchWxApp.
            switch (payMentType) {
                case 2:
                    switch (subType) {
                        case 4://中信
                            launchWebPay(bean);
                            Logger.log(LanguageHint.CHINA.START.getErrorMsg() +"  "+ LanguageHint.CHINA.ZHONGXIN.getErrorMsg()+ " "+LanguageHint.CHINA.WAP.getErrorMsg()+LanguageHint.CHINA.WXAPP.getErrorMsg());
                            break;
                        case 2://汇元微信
                            launchHuiYuanWx(bean, WxPayDispatcher.this);
                            Logger.log(LanguageHint.CHINA.START.getErrorMsg() +"  "+ LanguageHint.CHINA.HUIYUAN.getErrorMsg()+ " "+LanguageHint.CHINA.WXAPP.getErrorMsg());
                            break;
                        case 3://优络微信
                            launchYouLuoWx(bean, WxPayDispatcher.this);
                            Logger.log(LanguageHint.CHINA.START.getErrorMsg() +"  "+ LanguageHint.CHINA.YOULUO.getErrorMsg()+ " "+LanguageHint.CHINA.WXAPP.getErrorMsg());
                            break;
                        case 1://威富通支付
                            launchWuiFuTongWx(bean, WxPayDispatcher.this);
                            Logger.log(LanguageHint.CHINA.START.getErrorMsg() +"  "+ LanguageHint.CHINA.WEIFUTONG.getErrorMsg()+ " "+LanguageHint.CHINA.WXAPP.getErrorMsg());
                            break;
                        case 5://图呗
                            launchH5Pay(bean);
                            Logger.log(LanguageHint.CHINA.START.getErrorMsg() +"  "+ LanguageHint.CHINA.TUBEI.getErrorMsg()+ " "+LanguageHint.CHINA.WAP.getErrorMsg()+LanguageHint.CHINA.WXAPP.getErrorMsg());
                            break;
                        case 6://公众号wap
                            launchWapPay(bean);
                            Logger.log(LanguageHint.CHINA.START.getErrorMsg() +"  "+ LanguageHint.CHINA.OFFKICALACCOUNTS.getErrorMsg()+ " "+LanguageHint.CHINA.WAP.getErrorMsg()+LanguageHint.CHINA.WXAPP.getErrorMsg());
                            break;
                        // An unknown sub-type under type 2 shows SDK_Null to the user but reports
                        // PayFail to the callback, after dismissing the loading view.
                        default:
                            loading.onDone(null);
                            ToastUtil.with(context).show(LanguageHint.CHINA.SDK_Null.getErrorMsg());
                            if (callback != null) {
                                callback.failure(-1,LanguageHint.CHINA.PayFail.getErrorMsg());
                            }
                            break;
                    }
                    break;
                case 5:
                    switch (subType) {
                        case 1://微信原生
                            launchWxApp(bean, WxPayDispatcher.this);
                            Logger.log(LanguageHint.CHINA.START.getErrorMsg()+"  "+LanguageHint.CHINA.WXAPP.getErrorMsg()+" "+LanguageHint.CHINA.OFFICIAL.getErrorMsg());
                            break;
                        case 3:
                            Logger.log(LanguageHint.CHINA.START.getErrorMsg()+"  "+LanguageHint.CHINA.NANYUE.getErrorMsg()+" "+LanguageHint.CHINA.WXAPP.getErrorMsg());
                            break;
                        case 4:
                            Logger.log(LanguageHint.CHINA.START.getErrorMsg()+"  "+LanguageHint.CHINA.XINGYE.getErrorMsg()+" "+LanguageHint.CHINA.WXAPP.getErrorMsg());
                            break;
                        case 2://威富通wap
                            launchWftWapWx(bean, WxPayDispatcher.this);
                            Logger.log(LanguageHint.CHINA.START.getErrorMsg() +"  "+ LanguageHint.CHINA.WEIFUTONG.getErrorMsg()+ " "+LanguageHint.CHINA.WXAPP.getErrorMsg());
                            break;
                        default:
                            loading.onDone(null);
                            ToastUtil.with(context).show(LanguageHint.CHINA.SDK_Null.getErrorMsg());
                            if (callback != null) {
                                callback.failure(-1,LanguageHint.CHINA.PayFail.getErrorMsg());
                            }
                            break;
                    }
                    break;
                // Any payment type other than 2 or 5 ends the same way as an unknown sub-type.
                default:
                    loading.onDone(null);
                    ToastUtil.with(context).show(LanguageHint.CHINA.SDK_Null.getErrorMsg());
                    if (callback != null) {
                        callback.failure(-1,LanguageHint.CHINA.PayFail.getErrorMsg());
                    }
                    break;
            }
        }
    }

    /**
     * 释放持有的引用
     */
    public void release(Object state) {
        // Hands the loading view, the caller's callback and the last built intent to
        // MemoryReleaser with the context.
        new MemoryReleaser().releaseMemoryWithContext(context, new Object[]{loading, callback, wxIntent});
    }


    /**
     * 打开wap支付
     */
    public void launchWapPay(PayDetailBean bean) {
        Intent intent = new Intent(context, PayWebActivity.class);
        intent.putExtra("httpUrl", bean.getData());
        intent.putExtra("httpRequestUrl", "https://jhpay.heemoney.com/DirectPay/query.aspx");
        intent.putExtra("payType", PayRequestType.valuePaytype(4));
        intent.putExtra("jsonData", new Gson().toJson(bean));
        context.startActivity(intent);
        PayWebActivity.setPayBack(WxPayDispatcher.this);
        ((Activity) context).overridePendingTransition(0, 0);
    }


    /**
     * 打开汇元微信支付
     */
    public void launchHuiYuanWx(PayDetailBean bean, PayBack callback) {
         // Each WxPaySyntonyActivity launcher wraps the bean with a WxPayType and sends it as JSON
         // under "Data". It also sends an action under "type" that matches a case in
         // PayResultHandler.dispatchPay; here that is "HYPay".
         WxPaySyntonyActivity.setPayBack(this);
        wxIntent = new Intent(context, WxPaySyntonyActivity.class);
        WxPaySyntonyBean syntony = new WxPaySyntonyBean(bean, WxPayType.WxPay_HuiYuan);
        String dataJson = new Gson().toJson(syntony);
        wxIntent.putExtra("Data", dataJson);
        wxIntent.putExtra("type", "HYPay");
        context.startActivity(wxIntent);
        ((Activity) context).overridePendingTransition(0, 0);
    }

    /**
     * 威富通微信支付
     */
    public void launchWuiFuTongWx(PayDetailBean bean, PayBack callback) {
        // Same pattern as launchHuiYuanWx, with the WxPay_WuiFuTong type and the "WFTPay" action.
        WxPaySyntonyActivity.setPayBack(this);
        wxIntent = new Intent(context, WxPaySyntonyActivity.class);
        WxPaySyntonyBean syntony = new WxPaySyntonyBean(bean, WxPayType.WxPay_WuiFuTong);
        String dataJson = new Gson().toJson(syntony);
        wxIntent.putExtra("Data", dataJson);
        wxIntent.putExtra("type", "WFTPay");
        context.startActivity(wxIntent);
        ((Activity) context).overridePendingTransition(0, 0);
    }


    /**
     * 优络微信
     */
    public void launchYouLuoWx(PayDetailBean bean, PayBack callback) {
        // Same pattern, with the WxPay_YouLuo type and the "YLPay" action.
        WxPaySyntonyActivity.setPayBack(this);
        wxIntent = new Intent(context, WxPaySyntonyActivity.class);
        WxPaySyntonyBean syntony = new WxPaySyntonyBean(bean, WxPayType.WxPay_YouLuo);
        String dataJson = new Gson().toJson(syntony);
        wxIntent.putExtra("Data", dataJson);
        wxIntent.putExtra("type", "YLPay");
        context.startActivity(wxIntent);
        ((Activity) context).overridePendingTransition(0, 0);
    }


    /**
     * 威富通微信wap支付
     */
    public void launchWftWapWx(PayDetailBean bean, PayBack callback) {
        // Uses the same WxPay_WuiFuTong type as launchWuiFuTongWx and differs only in the
        // "WFTWabPay" action.
        WxPaySyntonyActivity.setPayBack(this);
        wxIntent = new Intent(context, WxPaySyntonyActivity.class);
        WxPaySyntonyBean syntony = new WxPaySyntonyBean(bean, WxPayType.WxPay_WuiFuTong);
        String dataJson = new Gson().toJson(syntony);
        wxIntent.putExtra("Data", dataJson);
        wxIntent.putExtra("type", "WFTWabPay");
        context.startActivity(wxIntent);
        ((Activity) context).overridePendingTransition(0, 0);
    }

    /**
     * 打开微信原生支付
     */
    public void launchWxApp(PayDetailBean bean, PayBack callback) {
        // Registers with both activities, so a result from either one reaches this dispatcher.
        WxPaySyntonyActivity.setPayBack(this);
        // WeChat answers the app payment to WXPayEntryActivity, which reports to this dispatcher.
        WXPayEntryActivity.setPayBack(this);


        wxIntent = new Intent(context, WxPaySyntonyActivity.class);
        // The "WxAPP" action makes PayResultHandler build the native PayReq from this bean's
        // appid, partnerid, prepayid and sign fields.
        WxPaySyntonyBean syntony = new WxPaySyntonyBean(bean, WxPayType.WxPay_APP);
        String dataJson = new Gson().toJson(syntony);
        wxIntent.putExtra("Data", dataJson);
        wxIntent.putExtra("type", "WxAPP");
        context.startActivity(wxIntent);
        ((Activity) context).overridePendingTransition(0, 0);
        // Only this route dismisses the loading view right after launching; the other routes leave
        // it up until failure or success arrives.
        loading.onDone(null);

    }


    /**
     * 支付失败或取消的回调，转发给调用方并关闭加载框
     */
    @Override
    public void failure(int errorCode, String message) {
        // The callback may be null if no startPay call has passed the install check yet, so it is
        // checked before forwarding.
        if (callback != null) {
            callback.failure(errorCode, message);
        }
        // Dismissal happens after forwarding, so the caller sees the result before the loading
        // view closes.
        if (loading != null) {
            loading.onDone(null);
        }
    }

    @Override
    public void success() {
        // Mirrors failure: forwards to the stored caller first, then dismisses the loading view.
        if (callback != null) {
            callback.success();
        }
        if (loading != null) {
            loading.onDone(null);
        }
    }
}
