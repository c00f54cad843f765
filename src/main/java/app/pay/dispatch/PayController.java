/*
 * Validates an order, submits it through OrderSubmitter, and on a successful submission passes the
 * returned ResultModel to a new PayManager, which receives this controller as its listener.
 * PayManager then reports through success, failure and onDialogView. success and failure release
 * the manager and forward the result to the caller's callback, and onDialogView forwards to the
 * optional dialog callback. If submission fails, the caller's callback is told directly and no
 * manager is created. initSdk is a separate path that stores the app key and id in PayPrefs and
 * then runs PayInfoTask.
 */
package app.pay.dispatch;

import android.app.Dialog;
import android.content.Context;

import dxtx.dj.pay.pay_util.bean.ResultModel;
import dxtx.dj.pay.pay_util.enums.PayType;
import dxtx.dj.pay.pay_util.ui.ObtainDialog;
import dxtx.dj.pay.pay_util.ui.OrderBean;
import dxtx.dj.pay.pay_util.ui.PayBack;

import com.google.gson.Gson;
import app.pay.sdk.store.PayPrefs;
import pay.callback.ResultCallback;
import pay.task.PayInfoTask;
import pay.util.Logger;
import pay.util.MemoryReleaser;
import pay.util.StringUtil;
import pay.util.ToastUtil;

import static dxtx.dj.pay.pay_util.enums.LanguageHint.CHINA;

/**
 * Validates and submits orders, then shows the payment dialog and forwards its result.
 */
public class PayController implements ObtainDialog, PayBack {
    /**
     * Set by pay and read by success and failure, which also need payManager from
     * showResultModel. Calling either before both are set throws NullPointerException.
     */
    private PayBack payCallback;
    private PayManager payManager;
    /**
     * Optional; when null, onDialogView does nothing, so dialogs from PayManager are not
     * forwarded.
     */
    private ObtainDialog dialogCallback;

    /**
     * Leaves payCallback null; pay sets it before any result can arrive.
     */
    public PayController() {

    }

    public PayController(PayBack payCallback) {
        this.payCallback = payCallback;
    }

    public PayController(PayBack payCallback, ObtainDialog dialogCallback) {
        this.payCallback = payCallback;
        this.dialogCallback = dialogCallback;
    }

    /**
     * Each call replaces payManager with a new instance; the previous one is not released here.
     */
    public void showResultModel(Context context, ResultModel resultModel) {

        payManager = new PayManager(context, this);
        payManager.pay(resultModel, this);
    }

    /**
     * The checks run in this order and the first failure throws, so nothing is submitted and
     * payCallback keeps its old value. The price bound is inclusive: 0.01 passes and 0.009 throws
     * NumberFormatException.
     */
    public void pay(final Context context, String appKey, String appId, OrderBean order, final PayBack callback) {
        if (context == null) {
            throw new NullPointerException(CHINA.Context_Null.getErrorMsg());
        }
        if (StringUtil.isEmpty(appKey)) {
            throw new NullPointerException(CHINA.AppKey_Null.getErrorMsg());
        }

        if (StringUtil.isEmpty(appId)) {
            throw new NullPointerException(CHINA.AppId_Null.getErrorMsg());
        }

        if (StringUtil.isEmpty(order.getOrderId())) {
            throw new NullPointerException(CHINA.OrderId_Null.getErrorMsg());
        }

        if (StringUtil.isEmpty(order.getGoods_name())) {
            throw new NullPointerException(CHINA.OrderName_Null.getErrorMsg());
        }

        if (PayType.PAY_ERROR == order.getPaymode_id()) {
            throw new NullPointerException(CHINA.PayType_Null.getErrorMsg());
        }
        if (order.getPrice() < 0.01) {
            throw new NumberFormatException(CHINA.ShoppingPrice_Null.getErrorMsg());
        }

        if (callback == null) {
            throw new NullPointerException(CHINA.CallBack_Null.getErrorMsg());
        }


        // Stored before submitting so that success and failure, which PayManager calls later,
        // reach this caller.
        payCallback = callback;

        new OrderSubmitter(context).submit(appKey, appId, order, new ResultCallback() {
            @Override
            public void onSuccess(ResultModel resultModel) {
                String json = new Gson().toJson(resultModel);
                Logger.info(CHINA.ReturnParameters.toString() + json);
                showResultModel(context, resultModel);
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                // The local callback is used directly here rather than going through success or
                // failure, because payManager does not exist yet on this path.
                callback.failure(errorCode, msg);
                ToastUtil.getInstance(context).show(msg);
                Logger.info(CHINA.ReturnParameters.toString() + msg);
                release(null);
            }
        });

    }

    public void initSdk(Context context, String appKey, String appId, ResultCallback resultCallback) {
        if (context == null) {
            throw new NullPointerException(CHINA.Context_Null.getErrorMsg());
        }

        if (StringUtil.isEmpty(appKey)) {
            throw new NullPointerException(CHINA.AppKey_Null.getErrorMsg());
        }

        if (StringUtil.isEmpty(appId)) {
            throw new NullPointerException(CHINA.AppId_Null.getErrorMsg());
        }

        // Only the key is compared, so a new appId with an unchanged key is not written.
        if (!appKey.equals(PayPrefs.getAppKey(context))) {
            PayPrefs.setAppKey(context, appKey);
            PayPrefs.setAppId(context, appId);
            PayPrefs.save(context);
        }
        // Runs whether or not the preferences were updated.
        PayInfoTask.execute(context, resultCallback);
    }

    public void release(Object callback) {
        MemoryReleaser memoryReleaser = new MemoryReleaser();

        memoryReleaser.releaseMemory(payCallback, payManager);
    }

    @Override
    public void failure(int errorCode, String msg) {
        // The manager is released before the caller is notified, so the caller's callback runs
        // after the release.
        payManager.release(null);
        payCallback.failure(errorCode, msg);
    }

    @Override
    public void onDialogView(Dialog dialog) {
        if (dialogCallback != null) {
            dialogCallback.onDialogView(dialog);
        }
    }

    @Override
    public void success() {
        payManager.release(null);
        payCallback.success();
    }
}
