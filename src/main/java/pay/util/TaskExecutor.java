package pay.util;

import android.os.AsyncTask;

/**
 * Runs the SDK's tasks side by side on the shared pool.
 */
public class TaskExecutor {

    @SuppressWarnings("unchecked")
    public static void execute(AsyncTask task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
