/*
 * Supplies the channel id for reports: either the fixed default 200000 or whatever the campaign
 * tracking receiver holds for a context.
 */
package com.cm.kinfoc;

import android.content.Context;

import com.google.analytics.tracking.android.CampaignTrackingReceiver_cm;

public class CH {

    public static int getDefaultChannelId() {
        return 200000;
    }

    public static int getChannelId(Context context) {
        int channel = CampaignTrackingReceiver_cm.getChannel(context);
        return channel;
    }
}
