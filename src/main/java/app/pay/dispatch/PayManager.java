/*
 * Entry point for paying from a server ResultModel. pay parses the extra data into a
 * PayDetailBean, adds the app id, key and biz code, and posts a PayBean to WeakContextHandler.
 * onMessage then calls dispatch, which either opens PayWebActivity for H5 orders or shows a
 * progress dialog and hands the bean to PaySender for Alipay or one of the two WeChat types. The
 * manager is itself the PayBack passed on, and it relays success and failure to the caller's
 * callback that dispatch stores, so a result arriving before dispatch runs is dropped.
 */
package app.pay.dispatch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import dxtx.dj.pay.pay_util.bean.PayBean;
import dxtx.dj.pay.pay_util.bean.PayDetailBean;
import dxtx.dj.pay.pay_util.bean.ResultModel;
import dxtx.dj.pay.pay_util.enums.LanguageHint;
import dxtx.dj.pay.pay_util.enums.PayRequestType;
import dxtx.dj.pay.pay_util.enums.PayType;
import dxtx.dj.pay.pay_util.ui.ObtainDialog;
import dxtx.dj.pay.pay_util.ui.PayBack;
import dxtx.dj.pay.ui.PayWebActivity;

import app.pay.sdk.callback.LoadingView;
import com.google.gson.Gson;
import app.pay.sdk.send.PaySender;
import app.pay.sdk.store.ExtraReader;
import pay.util.Logger;
import pay.util.MemoryReleaser;
import pay.util.ProgressDialogHelper;
import pay.util.ToastUtil;
import pay.util.WeakContextHandler;

public class PayManager implements PayBack , WeakContextHandler.ContextMessageListener{
    private Context context ;
    private ObtainDialog dialogView ;
    private PayBack callback ;
    WeakContextHandler handler ;
    private String payInfo ;

    /**
     * Leaves context and handler null, so pay throws NullPointerException at its first check.
     */
    public PayManager() {
    }

    public PayManager(Context context, ObtainDialog dialogView) {
        this.context = context;
        this.dialogView = dialogView;
        handler = new WeakContextHandler(context) ;
        handler.setContextCallback(this);
    }


    /**
     * Runs on the handler's thread. The bean's PayBack is stored before any branch so that this
     * object's success and failure reach it on every route.
     */
    private void dispatch(PayBean payBean ,String jsonData) {
        final PayDetailBean payDetailBean = payBean.getPayDetailBean() ;
        PayBack callback = payBean.getPayBack() ;
        final Activity activity = (Activity) context ;
        this.callback = callback ;
        // Only an isH5 value of exactly 1 takes the web route. A null or any other value falls
        // through to the pay type switch.
        if (payDetailBean.getIsH5()!=null){
            if (payDetailBean.getIsH5().intValue()==1) {
                String httpRequestUrl = "https://gateway.example/openGateway/openService/query/" + payDetailBean.getCHARGE_CODE() + "/" +
                        payDetailBean.getBUSI_ID() + "?_type=json" ;
                Intent i = new Intent(context, PayWebActivity.class);
                i.putExtra("httpUrl", payDetailBean.getData());
                i.putExtra("isH5","");
                i.putExtra("payType", PayRequestType.valuePaytype(1));
                i.putExtra("jsonData", new Gson().toJson(payDetailBean));
                context.startActivity(i);
                // PayWebActivity reports through this manager, which forwards the result to the
                // stored callback.
                PayWebActivity.setPayBack(PayManager.this);
                return ;
            }
        }
        switch (payBean.getPayType()) {
            case PAY_ZFB: {//支付宝
                Logger.log("");
                // Each SDK branch shows a progress dialog that is closed through the LoadingView
                // given to PaySender. The same dialog is passed to dialogView so the host can also
                // act on it.
                final ProgressDialogHelper progress = new ProgressDialogHelper(context);
                final Dialog dialog = progress.showProgress(LanguageHint.CHINA.DialogHint_Title.getErrorMsg(),
                        LanguageHint.CHINA.PayRequest.getErrorMsg());
                new PaySender(context, PayManager.this, new LoadingView() {
                    @Override
                    public void onDone(Object data) {
                        progress.dismissDialog(dialog);
                    }
                }).sendAlipay(payDetailBean);

                if (dialogView != null) {
                    dialogView.onDialogView(dialog);
                }
                break;
            }
            case PAY_WX:
            {//微信网页支付
                Logger.log("");
                final ProgressDialogHelper progress = new ProgressDialogHelper(context);
                final Dialog dialog =  progress.showProgress(LanguageHint.CHINA.DialogHint_Title.getErrorMsg(),
                         LanguageHint.CHINA.PayRequest.getErrorMsg());
                new PaySender(context, PayManager.this, new LoadingView() {
                    @Override
                    public void onDone(Object data) {
                        progress.dismissDialog(dialog);
                    }
                }).sendWechat(payDetailBean);
                if (dialogView != null) {
                    dialogView.onDialogView(dialog);
                }
                break;
            }
            case PAY_WX_APP:{//微信app支付
                Logger.log("");
                final ProgressDialogHelper progress = new ProgressDialogHelper(context);
                final Dialog dialog =  progress.showProgress(LanguageHint.CHINA.DialogHint_Title.getErrorMsg(),
                        LanguageHint.CHINA.PayRequest.getErrorMsg());
                new PaySender(context, PayManager.this, new LoadingView() {
                    @Override
                    public void onDone(Object data) {
                        progress.dismissDialog(dialog);
                    }
                }).sendWechatApp(payDetailBean);
                if (dialogView != null) {
                    dialogView.onDialogView(dialog);
                }
                break;
            }
            // Union and cashier types are rejected with -1 and a toast. The failure goes through
            // this object's failure method, so it reaches the callback stored above.
            case PAY_UNION:
                Logger.log("");
                failure(-1,LanguageHint.CHINA.Al_Apk_Null.getErrorMsg());
                ToastUtil.getInstance(context).show(LanguageHint.CHINA.Al_Apk_Null.getErrorMsg()) ;
                break;
            case PAY_CASHIER: {//收银台
                Logger.log("");
                failure(-1,LanguageHint.CHINA.Al_Apk_Null.getErrorMsg());
                ToastUtil.getInstance(context).show(LanguageHint.CHINA.Al_Apk_Null.getErrorMsg()) ;
            }
            break;
            // Any other pay type does nothing, so the caller gets neither a callback nor a dialog.
            default:
                break;
        }
    }

    /**
     * 支付
     */
    public void pay(ResultModel model, PayBack payBack) {
        // A null context or model throws NullPointerException with a localized message instead of
        // calling payBack.
        if(context == null) {
            throw new NullPointerException(LanguageHint.CHINA.Context_Null.getErrorMsg());
        }
        if(model == null) {
            throw new NullPointerException(LanguageHint.CHINA.ResultModel_Null.getErrorMsg());
        }
        PayType type = model.getPayType();
        // Any exception while reading or parsing the extra data is caught and reported once to
        // payBack as -1 with the PayAnomaly text. This includes a null bean from Gson, which fails
        // at setAppIds.
        try {
            String jsonData = ExtraReader.read(model.getExtraData(), "");
            PayDetailBean payDetailBean = new Gson().fromJson(jsonData, PayDetailBean.class);
            payDetailBean.setAppIds(model.getAppId());
            payDetailBean.setAppKeys(model.getAppKey());
            payDetailBean.setBizcode(model.getBizcode());
            // payInfo holds the JSON of the enriched bean and is passed to dispatch from
            // onMessage.
            payInfo = new Gson().toJson(payDetailBean) ;
            PayBean payBean = new PayBean(type , payDetailBean , payBack) ;
            // A zero delay still defers dispatch until the handler processes the message, so pay
            // returns before any dialog or activity appears.
            Message msg = handler.obtainMessage(0) ;
            msg.obj = payBean ;
            handler.sendMessageDelayed(msg , 0) ;
        } catch (Exception e) {
            e.printStackTrace();
            if (payBack != null) {
                payBack.failure(-1, LanguageHint.CHINA.PayAnomaly.getErrorMsg());
            }
        }
    }


    /**
     * 资源释放
     */
    public void release(Object o) {
        // Hands the context, the handler and the stored callback to MemoryReleaser.
        new MemoryReleaser().releaseMemoryWithContext(context, new Object[]{handler, callback});
    }

    /**
     * 所有的回调
     */
    @Override
    public void failure(int errorCode, String message) {
        if(callback != null){
            callback.failure(errorCode, message);
        }
    }

    /**
     * 外部 handler
     */
    @Override
    public void onMessage(Message msg , Context context){
        // Only message 0 is acted on, and its obj must be the PayBean posted by pay. Other codes
        // are ignored.
        switch (msg.what){
            case 0:
                PayBean bean = (PayBean) msg.obj ;
                dispatch(bean , payInfo) ;
                break;
            default:
                break;
        }
    }

    @Override
    public void success() {
        if(callback != null){
            callback.success();
        }
    }
}
