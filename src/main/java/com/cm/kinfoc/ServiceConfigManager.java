/*
 * A lazily created singleton over a private preferences file; only the first caller's context is
 * used, and only for its application context.
 */
package com.cm.kinfoc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept for the reporting service in the ".svc" preferences.
 */
public class ServiceConfigManager {

    private static ServiceConfigManager sInstance;

    private final SharedPreferences mPrefs;

    public static synchronized ServiceConfigManager getInstanse(Context context) {
        if (sInstance == null) {
            sInstance = new ServiceConfigManager(context);
        }
        return sInstance;
    }

    private ServiceConfigManager(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(".svc", Context.MODE_PRIVATE);
    }

    public void setDeepLinkNewsContentId(String id) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        mPrefs.edit().putString(":deeplink_news_contentid", id).apply();
    }
}
