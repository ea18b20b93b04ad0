// Stand-in for the Adjust SDK (AdjustReferrerReceiver): records the install referrer in Adjust.EVENTS.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Adjust.EVENTS.add("referrer " + intent.getStringExtra("referrer"));
    }
}
