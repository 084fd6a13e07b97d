/*
 * Tells whether the active network is connected and of a given type, Wi-Fi or mobile, and holds
 * the tip text for location permission.
 */
package common.library.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    /** The tip shown when location permission is asked for. */
    public static final String LOCATION_TIP = "需要定位权限，才能显示您的位置和卫星信息";

    private NetworkUtils() {
    }

    public static boolean isWifiConnected(Context context) {
        return isActiveNetwork(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected(Context context) {
        return isActiveNetwork(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isActiveNetwork(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network this returns false for both types, so a device that is offline
        // reads as neither Wi-Fi nor mobile.
        return info != null && info.isConnected() && info.getType() == type;
    }
}
