/*
 * Reads the active network from ConnectivityManager and caches whether it is connected, with the
 * time of that reading, in static fields shared by all callers. isConnected(context) always reads
 * afresh, and isConnected with maxAge reuses the cached value while it is recent enough.
 * getTypeName maps the active network to a short label.
 */
package pay.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connection state of the device. The state read last is kept, so that isConnected with a
 * maximum age reads it again only when it has grown older.
 */
public class NetworkChecker {
    private static boolean connected;
    private static long checkedAt;

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service, null comes back, which counts as not connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        refresh(context);
        return connected;
    }

    public static boolean isConnected(Context context, long maxAge) {
        // A checkedAt of 0 means never read. With maxAge 5000 and a read at t=10000, a call at
        // 14000 uses the cache (4000 ≤ 5000) and a call at 15001 reads again.
        if (checkedAt == 0 || System.currentTimeMillis() - checkedAt > maxAge) {
            refresh(context);
        }
        return connected;
    }

    public static void refresh(Context context) {
        NetworkInfo info = activeNetwork(context);
        connected = info != null && info.isConnected();
        checkedAt = System.currentTimeMillis();
    }

    public static void refreshDebug(Context context) {
        refresh(context);
        Logger.debug("network connected: " + connected + ", " + getTypeName(context));
    }

    /**
     * @return the name of a NetWorkType constant
     */
    public static String getTypeName(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that exists but is not connected is reported as "NONE", matching isConnected.
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_MOBILE:
                return "MOBILE";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ETHERNET";
            default:
                return "OTHER";
        }
    }
}
