/*
 * Reads the active network from ConnectivityManager through the app-wide context and maps a mobile
 * subtype to a generation label with the switch below.
 */
package com.cm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.cm.NiApplication;

/**
 * The kind of the active network: "WIFI" (when wifi is asked for), "2G", "3G", "4G", or the
 * mobile subtype name; null when offline.
 */
public class NetworkUtils {

    public static String getNetworkName(boolean wifi) {
        Context context = NiApplication.getAppContext();
        // Before the application context exists there is nothing to ask, so the answer matches
        // being offline.
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // A network that exists but is still connecting counts as offline.
        if (info == null || !info.isConnected()) {
            return null;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            // With wifi false a wifi connection gives null, the same as no network, so a caller
            // asking only for mobile types cannot tell the two apart.
            return wifi ? "WIFI" : null;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN, cellular service carried over wifi, is grouped with LTE.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            default:
                // Any subtype not listed above is returned as the platform's own name for it
                // rather than a generation label.
                return info.getSubtypeName();
        }
    }
}
