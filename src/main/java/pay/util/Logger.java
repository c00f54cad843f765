/*
 * Thin wrapper over android.util.Log that writes under the tag "PaySdk"; log and debug both write
 * at debug level, info at info and error at error with the throwable.
 */
package pay.util;

import android.util.Log;

/**
 * The SDK's log output.
 */
public class Logger {
    private static final String TAG = "PaySdk";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void error(Throwable e, String msg) {
        Log.e(TAG, msg, e);
    }
}
