/*
 * Routes payment requests from the host app to a PayController and relays the result back. The
 * plugin hands itself to the controller as its callback, so success and failure arrive here first.
 * Each result is handled in the same order: the controller is released, the caller's PayBack is
 * told, and that PayBack is then passed to MemoryReleaser. One shared instance is reached through
 * getPayPlugin.
 */
package dxtx.dj.pay.api;

import android.content.Context;

import dxtx.dj.pay.pay_util.ui.ObtainDialog;
import dxtx.dj.pay.pay_util.ui.OrderBean;
import dxtx.dj.pay.pay_util.ui.PayBack;

import app.pay.dispatch.PayController;
import pay.callback.ResultCallback;
import pay.util.MemoryReleaser;

public class PayuPlugin implements PayBack {

    private PayController mPayController = new PayController();

    /**
     * The holder's static field is built by JVM class initialization when getPayPlugin first
     * touches this class, so the single instance is created lazily and only once.
     */
    private static final class PayPluginHolder {
        private static PayuPlugin mPayPlugin = new PayuPlugin();
    }

    public static PayuPlugin getPayPlugin() {
        return PayuPlugin.PayPluginHolder.mPayPlugin;
    }

    // 失败回调
    @Override
    public void failure(int result, String msg) {
        mPayController.release(null);
        mPayBack.failure(result, msg);
        release(null);
    }

    public final void init(Context context, String appId, String appKey,
                           ResultCallback resultCallback) {
        mPayController.initSdk(context, appId, appKey, resultCallback);
    }

    private PayBack mPayBack;

    // 支付逻辑处理
    public final void pay(Context context, String appId, String appKey, OrderBean orderBean, PayBack payBack) {
        this.mPayBack = payBack;
        // A null payBack gives the controller no callback at all; otherwise this plugin stands in,
        // so it can release things before forwarding the result.
        mPayController.pay(context, appId, appKey, orderBean, payBack == null ? null : this);
    }

    // 支付逻辑处理
    public final void pay(Context context, String appId, String appKey, OrderBean orderBean,
                          PayBack payBack, ObtainDialog obtainDialog) {
        mPayBack = payBack;
        // This replaces the shared controller, so later init, success and failure calls all go to
        // this new one that was built with the dialog.
        mPayController = new PayController(this, obtainDialog);
        mPayController.pay(context, appId, appKey, orderBean, payBack == null ? null : this);
    }

    /**
     * The argument is not read; only the stored mPayBack is passed on.
     */
    public void release(Object object) {
        MemoryReleaser memoryReleaser = new MemoryReleaser();
        memoryReleaser.releaseMemory(mPayBack);
    }


    // 成功调用方法
    @Override
    public void success() {
        mPayController.release(null);
        mPayBack.success();
        release(null);
    }


}
