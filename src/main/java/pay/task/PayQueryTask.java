/*
 * Posts a payment query in the background and leaves result handling to PayHttpClient.query, which
 * receives the ResponseCallback directly. This task has no busy guard and no connectivity check,
 * so each execute call starts a new task. requestQuery always returns null, and deliverResult adds
 * nothing after the AsyncTask default.
 */
package pay.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import dxtx.dj.pay.pay_util.bean.ResultModel;

import java.util.Map;

import app.net.http.ResponseCallback;
import pay.net.PayHttpClient;
import pay.util.TaskExecutor;

public class PayQueryTask extends AsyncTask {

    private Context context;
    private Map<String, Object> params;
    private ResponseCallback callback;
    private static boolean running = true;

    @Override
    protected Object doInBackground(Object[] params) {
        return requestQuery(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((ResultModel)result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    private PayQueryTask(Context context, Map<String, Object> params, ResponseCallback callback){
        this.context = context;
        this.params = params;
        this.callback = callback;
    }

    /**
     * Task creation is posted to the main looper of the application context, so execute can be
     * called from any thread.
     */
    public static final synchronized void execute(Context context, Map<String, Object> params, ResponseCallback callback){
        final Context appContext = context.getApplicationContext();
        new Handler(appContext.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                TaskExecutor.execute(new PayQueryTask(appContext, params, callback));
            }
        });
    }

    protected void deliverResult(ResultModel resultModel){
        super.onPostExecute(resultModel);
    }

    protected ResultModel requestQuery(Object... args){
        // Exceptions are discarded and the return value is null either way, so nothing meaningful
        // reaches deliverResult.
        try {
            PayHttpClient.query(context, "https://pay.paygate.example/api/pay/Qusery", params, callback);
        }catch(Exception e){
        }
        return null;
    }

}
