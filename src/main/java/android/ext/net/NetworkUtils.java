/*
 * Tells whether the device has a connected active network, and whether that network is mobile data
 * or Wi-Fi. It asks ConnectivityManager through the application instance, so callers pass no
 * Context. Each call reads the current state afresh. A missing service or no active network counts
 * as not connected.
 */
package android.ext.net;

import android.content.Context;
import android.ext.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the active network connection (needs ACCESS_NETWORK_STATE).
 */
public class NetworkUtils {

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when connected over mobile data.
     */
    public static boolean isData() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) Application.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
