/*
 * Fetches SDK interface information from the pay-info endpoint in the background and reports the
 * outcome to a ResultCallback on the main thread. execute posts task creation onto the main looper
 * only when the device is online. onPreExecute then repeats the busy and connectivity checks and
 * sets the shared running flag, doInBackground performs the GET and parse, and deliverResult maps
 * the result to onSuccess or onFailure before clearing the flag. Error code 100 is the only
 * success code, and on success the stored network state is refreshed and PayPrefs is cleared.
 */
package pay.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import dxtx.dj.pay.pay_util.bean.ResultModel;
import dxtx.dj.pay.pay_util.enums.LanguageHint;
import dxtx.dj.pay.pay_util.enums.LocalError;
import dxtx.dj.pay.pay_util.enums.SdkMode;

import pay.callback.ResultCallback;
import pay.net.PayHttpClient;
import app.pay.sdk.store.PayPrefs;
import pay.util.Logger;
import pay.util.NetworkUtils;
import pay.util.SdkConfig;
import pay.util.TaskExecutor;

/**
 * <br>
 * 查询SDK接口信息
 */
public class PayInfoTask extends AsyncTask {

    private Context context;
    private ResultCallback callback;

    /**
     * Class-wide guard shared by all instances: true from one task's onPreExecute until its
     * deliverResult, so a second task reaching onPreExecute in that window is cancelled with an
     * EXECUTING failure.
     */
    private static boolean running = false;

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchPayInfo(params);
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
                callback.onFailure(LocalError.EXECUTING.value(),String.format(LanguageHint.CHINA.Init.getErrorMsg() + "",LocalError.EXECUTING.parse()));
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

    private PayInfoTask(Context context, ResultCallback callback){
        this.context = context;
        this.callback = callback;
    }

    /**
     * 执行接口信息检查任务
     *
     * @param context
     * @param callback
     */
    public static final synchronized void execute(Context context, ResultCallback callback){
        if(running){
            if(callback != null){
                callback.onFailure(LocalError.EXECUTING.value(),String.format(LanguageHint.CHINA.Init.getErrorMsg() + "",LocalError.EXECUTING.parse()));
            }
        }else{
            // When isNetworkOnline is false the request is dropped without calling the callback.
            // This differs from the offline branch in onPreExecute, which reports NETERROR.
            if(NetworkUtils.isNetworkOnline(context)){
                final Context appContext = context.getApplicationContext();
                new Handler(appContext.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        TaskExecutor.execute(new PayInfoTask(appContext, callback));
                    }
                });
            }
        }
    }

    /**
     * 主线程如果有界面交互需处理，则重写这个函数
     *
     * @param resultModel
     */
    protected void deliverResult(ResultModel resultModel){
        super.onPostExecute(resultModel);
        // A null result means fetchPayInfo caught an exception or parse returned null; it is
        // reported as LocalError.NULL.
        if(resultModel == null){
            if(this.callback != null){
                this.callback.onFailure(LocalError.NULL.value(),String.format(LanguageHint.CHINA.Init.getErrorMsg() + "",LocalError.NULL.parse()));
            }
        }else if(resultModel.getErrorCode() == 100){
            // Only on error code 100 are the network state refreshed and PayPrefs cleared, and
            // both happen before onSuccess is called.
            NetworkUtils.updateNetworkState(context);
            PayPrefs.clear(context);
            if(SdkMode.RELEASE != SdkConfig.mode)
                Logger.debug("onPostExecute : " + resultModel.toString());
            if(this.callback != null){
                this.callback.onSuccess(resultModel);
            }
        } else {
            if(this.callback != null){
                this.callback.onFailure(resultModel.getErrorCode(),resultModel.getMessage());
            }
        }
        // Cleared on every branch, including a null result, so a later execute can proceed.
        running = false;
    }

    protected ResultModel fetchPayInfo(Object... args){
        ResultModel resultModel = null;
        // Exceptions are printed and turned into a null result, which deliverResult reports as
        // LocalError.NULL.
        try {
            resultModel = PayHttpClient.parse(
                    PayHttpClient.get(context, "https://emt.paygate.example/api/pay/info"));
        }catch(Exception e){
            e.printStackTrace();
        }
        return resultModel;
    }
}
