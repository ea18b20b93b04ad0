package com.solvarex.appygeek;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

public class Config extends android.ext.util.Config {

    /** Referrer source this build ships with; null for store builds, whose install referrer is used. */
    public static final String REFERER = null;

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** A preload build is installed on the system image by the device maker. */
    public static boolean isPreload(Context context) {
        int flags = context.getApplicationInfo().flags;
        return (flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    public static boolean isOnUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
