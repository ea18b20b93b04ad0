// Stand-in for the Adjust SDK (Adjust): keeps every call it is sent in EVENTS.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Adjust {

    /** One entry a call, e.g. "onCreate token production" or "trackEvent abc123". */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    public static void onCreate(AdjustConfig config) {
        EVENTS.add("onCreate " + config.appToken + " " + config.environment);
    }

    public static void onResume() {
        EVENTS.add("onResume");
    }

    public static void onPause() {
        EVENTS.add("onPause");
    }

    public static void trackEvent(AdjustEvent event) {
        EVENTS.add("trackEvent " + event.eventToken);
    }
}
