// Stand-in for the AppsFlyer SDK (AppsFlyerLib, also its referrer receiver): keeps every call it is sent in EVENTS.
package com.appsflyer;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppsFlyerLib extends BroadcastReceiver {

    /** One entry a call, e.g. "startTracking devkey" or "referrer utm_source=x". */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    private static final AppsFlyerLib s_instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return s_instance;
    }

    public void startTracking(Application application, String devKey) {
        EVENTS.add("startTracking " + devKey);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EVENTS.add("referrer " + intent.getStringExtra("referrer"));
    }
}
