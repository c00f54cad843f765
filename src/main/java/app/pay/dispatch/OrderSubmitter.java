/*
 * Stores the app code and key in PayPrefs when the code differs from the stored value, then
 * submits the order through PayOrderTask. The task's failure or success is relayed unchanged to
 * the caller's ResultCallback.
 */
package app.pay.dispatch;

import android.content.Context;

import dxtx.dj.pay.pay_util.bean.ResultModel;
import dxtx.dj.pay.pay_util.ui.OrderBean;

import pay.callback.ResultCallback;
import pay.task.PayOrderTask;
import app.pay.sdk.store.PayPrefs;

public class OrderSubmitter {
    private Context context;

    public OrderSubmitter(Context context) {
        this.context = context;
    }

    private boolean cacheCredentials(String appCode, String appKey) {
        // appCode.equals is called on the argument, so a null appCode throws NullPointerException.
        // The prefs are written and saved only when the code changes, so repeated submits with the
        // same code skip the save.
        if (!appCode.equals(PayPrefs.getAppKey(context))) {
            PayPrefs.setAppKey(context, appCode);
            PayPrefs.setAppId(context, appKey);
            PayPrefs.save(context);
        }
        return true;
    }

    public void submit(String appCode, String appKey, OrderBean order, final ResultCallback callback) {
        if (!cacheCredentials(appCode, appKey)) {
            return;
        }
        PayOrderTask.execute(context, order, new ResultCallback() {
            @Override
            public void onFailure(int code, String errorMsg) {
                callback.onFailure(code, errorMsg);
            }

            @Override
            public void onSuccess(ResultModel resultModel) {
                callback.onSuccess(resultModel);
            }
        });
    }
}
