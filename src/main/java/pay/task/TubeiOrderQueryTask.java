/*
 * Queries an order by posting params to the order-query endpoint on a pool thread, with a static
 * running flag allowing one query at a time. execute checks the flag, then posts the creation and
 * start of a task to the main looper. onPreExecute checks the flag again and the network, and
 * either fails the callback and cancels or sets running. doInBackground sends the request and
 * parses the reply, and onPostExecute clears the flag.
 */
package pay.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import dxtx.dj.pay.pay_util.bean.ResultModel;
import dxtx.dj.pay.pay_util.enums.LocalError;

import java.util.Map;

import app.net.http.ResponseCallback;
import pay.net.PayHttpClient;
import pay.util.NetworkUtils;
import pay.util.TaskExecutor;

public class TubeiOrderQueryTask extends AsyncTask {

    private Context context;
    private Map<String, Object> params;
    protected ResponseCallback callback;

    /**
     * Shared by every instance: set in onPreExecute and cleared only in deliverResult, reached
     * from onPostExecute.
     */
    private static boolean running = false;

    @Override
    protected Object doInBackground(Object[] params) {
        return queryOrder(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // result is null when the request or the parse failed.
        deliverResult((ResultModel)result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A second execute can pass the check in execute before the first task's onPreExecute
        // runs, since tasks start only from the posted Runnable; this check catches that case.
        if(running){
            if(callback != null){
                callback.onFailure(LocalError.EXECUTING.value(),String.format("",LocalError.EXECUTING.parse()));
            }
            // Cancelling before the task reaches the pool keeps doInBackground from running, and
            // onPostExecute is not called.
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

    private TubeiOrderQueryTask(Context context, Map<String, Object> params, ResponseCallback callback){
        this.context = context;
        this.params = params;
        this.callback = callback;
    }

    /**
     * The lock only covers this read of running; the flag is written on the main thread.
     */
    public static final synchronized void execute(Context context, Map<String, Object> params, ResponseCallback callback){
        if(running){
            if(callback != null){
                callback.onFailure(LocalError.EXECUTING.value(),String.format("",LocalError.EXECUTING.parse()));
            }
        }else{
            // The application context is kept, so the task holds no reference to a caller's
            // Activity.
            final Context appContext = context.getApplicationContext();
            new Handler(appContext.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    TaskExecutor.execute(new TubeiOrderQueryTask(appContext, params, callback));
                }
            });
        }
    }

    protected void deliverResult(ResultModel resultModel){
        super.onPostExecute(resultModel);
        running = false;
    }

    protected ResultModel queryOrder(Object... args){
        ResultModel resultModel = null;
        try {
            // The callback is passed to postXml too, so it hears the HTTP answer on the main
            // thread; any exception, a parse failure included, leaves null.
            resultModel = PayHttpClient.parse(
                    PayHttpClient.postXml(context, "https://api.tubeipay.com/v1/pay/orderquery", params, callback));
        }catch(Exception e){
        }
        return resultModel;
    }
}
