package pay.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows short toasts; results that arrive on a worker thread are shown on the main thread.
 */
public class ToastUtil {
    private Context context;

    private ToastUtil(Context context) {
        this.context = context;
    }

    public static ToastUtil with(Context context) {
        return new ToastUtil(context);
    }

    public static ToastUtil getInstance(Context context) {
        return new ToastUtil(context);
    }

    public void show(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
