/*
 * Sends an order to the payment endpoint in the background and reports the result to a
 * ResultCallback on the main thread. execute posts creation of the task onto the main looper.
 * onPreExecute refuses to start while another order task is running or when the device is offline,
 * doInBackground posts the order and parses the reply, and deliverResult turns it into onSuccess
 * or onFailure. The order's payment mode is captured at construction and stamped onto a successful
 * result, and a static running flag keeps order requests to one at a time.
 */
package pay.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import dxtx.dj.pay.pay_util.bean.ResultModel;
import dxtx.dj.pay.pay_util.enums.LocalError;
import dxtx.dj.pay.pay_util.enums.PayType;
import dxtx.dj.pay.pay_util.enums.SdkMode;
import dxtx.dj.pay.pay_util.ui.OrderBean;

import pay.callback.ResultCallback;
import pay.net.PayHttpClient;
import pay.util.Logger;
import pay.util.NetworkUtils;
import pay.util.SdkConfig;
import pay.util.TaskExecutor;

/**
 * <br>
 * 请求第三方支付
 */
public class PayOrderTask extends AsyncTask {

    private Context context;
    private OrderBean order;
    private ResultCallback callback;
    /**
     * Taken from the order in the constructor and copied onto the result only when the error code
     * is 100.
     */
    private PayType payType;

    private static boolean running = false;

    @Override
    protected Object doInBackground(Object[] params) {
        return requestPay(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((ResultModel)result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(running){
            if(callback != null){
                callback.onFailure(LocalError.EXECUTING.value(),String.format("",LocalError.EXECUTING.parse()));
            }
            cancel(true);
        }else{
            if(!NetworkUtils.isNetworkConnected(context)){
                if(callback != null){
                    callback.onFailure(LocalError.NETERROR.value(),LocalError.NETERROR.parse());
                }
                cancel(true);
            }else{
                running = true;
            }
        }
    }

    private PayOrderTask(Context context, OrderBean order, ResultCallback callback){
        this.context = context;
        this.order = order;
        this.callback = callback;
        // Dereferences order, so a null order throws when the posted runnable builds the task on
        // the main thread, not inside execute.
        this.payType = this.order.getPaymode_id();
    }

    /**
     * No connectivity check is made here, unlike PayInfoTask. An offline device is reported later
     * by onPreExecute as NETERROR.
     */
    public static final synchronized void execute(Context context, OrderBean order, ResultCallback callback){
        if(running){
            if(callback != null){
                callback.onFailure(LocalError.EXECUTING.value(),String.format("",LocalError.EXECUTING.parse()));
            }
        }else{
            final Context appContext = context.getApplicationContext();
            new Handler(appContext.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    TaskExecutor.execute(new PayOrderTask(appContext, order, callback));
                }
            });
        }
    }

    /**
     * 主线程如果有界面交互需处理，则重写这个函数
     *
     * @param resultModel
     */
    protected void deliverResult(ResultModel resultModel){
        super.onPostExecute(resultModel);
        // A null result comes from requestPay swallowing an exception or from parse returning
        // null.
        if(resultModel == null){
            if(this.callback != null){
                this.callback.onFailure(LocalError.NULL.value(),String.format("",LocalError.NULL.parse()));
            }
        }else if(resultModel.getErrorCode() == 100){
            resultModel.setPayType(payType);
            if(SdkMode.RELEASE != SdkConfig.mode)
                Logger.info("onPostExecute : " + resultModel.toString());
            if(this.callback != null){
                this.callback.onSuccess(resultModel);
            }
        } else {
            if(this.callback != null){
                this.callback.onFailure(resultModel.getErrorCode(),resultModel.getMessage());
            }
        }
        // Reset after every outcome so the next order can run.
        running = false;
    }

    protected ResultModel requestPay(Object... args){
        ResultModel resultModel = null;
        // Any exception is discarded, so network or parse failures reach the caller only as the
        // LocalError.NULL failure.
        try {
            resultModel = PayHttpClient.parse(
                    PayHttpClient.post(context, "https://pay.paygate.example/API/PAY/JmPay", order));
        }catch(Exception e){
        }
        return resultModel;
    }
}
