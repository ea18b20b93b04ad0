// Stand-in for the Flurry Analytics SDK (FlurryAgent): keeps every call it is sent in EVENTS.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    /** One entry a call, e.g. "onEvent OPEN_SESSION {origin=splash, package_id=1}". */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    public static void setLogEnabled(boolean enabled) {
        EVENTS.add("setLogEnabled " + enabled);
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        EVENTS.add("setCaptureUncaughtExceptions " + capture);
    }

    public static void setReportLocation(boolean report) {
        EVENTS.add("setReportLocation " + report);
    }

    public static void init(Context context, String apiKey) {
        EVENTS.add("init " + apiKey);
    }

    public static void onStartSession(Context context) {
        EVENTS.add("onStartSession");
    }

    public static void onEndSession(Context context) {
        EVENTS.add("onEndSession");
    }

    public static void onPageView() {
        EVENTS.add("onPageView");
    }

    /**
     * Unlike Flurry, which sends events to its servers, this stub only appends the event name and
     * params to EVENTS, so tests can read them.
     */
    public static void onEvent(String event, Map<String, String> params) {
        EVENTS.add("onEvent " + event + " " + params);
    }
}
