/*
 * Stores the values in the private "pay_sdk" preferences file. One static editor is created lazily
 * and shared, so every setter call adds to it until save commits it. The getters read only
 * committed values, so a value that is set but not saved does not show up yet.
 */
package app.pay.sdk.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The merchant's app key and app id. The setters stage a value; save writes what is staged.
 */
public class PayPrefs {
    private static final String NAME = "pay_sdk";
    private static SharedPreferences.Editor editor;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static synchronized SharedPreferences.Editor editor(Context context) {
        if (editor == null) {
            editor = prefs(context).edit();
        }
        return editor;
    }

    public static String getAppKey(Context context) {
        return prefs(context).getString("appKey", null);
    }

    public static String getAppId(Context context) {
        return prefs(context).getString("appId", null);
    }

    public static void setAppKey(Context context, String appKey) {
        editor(context).putString("appKey", appKey);
    }

    public static void setAppId(Context context, String appId) {
        editor(context).putString("appId", appId);
    }

    public static synchronized void save(Context context) {
        // The commit runs on the calling thread. Clearing the field makes the next setter start a
        // new editor.
        editor(context).commit();
        editor = null;
    }

    public static void clear(Context context) {
        // This uses its own editor, so values staged in the shared one survive and a later save
        // writes them back.
        prefs(context).edit().clear().commit();
    }
}
