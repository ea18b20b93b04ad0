package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.SharedPreferences;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;

/** The Play store's install referrer gives the app its channel. */
public class ReferrerTest extends JobSupport {

    /** The store's broadcast, handed to the receiver the manifest names for it (Robolectric delivers to registered receivers only). */
    private void install(String referrer) throws Exception {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", referrer);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getConstructor().newInstance()).onReceive(app, intent);
    }

    @Test
    public void theReferrerStoresTheChannel() throws Exception {
        SharedPreferences channel = app.getSharedPreferences(".ch", 0);
        install("utm_source%3D123456%26utm_content%3D1001%26pid%3Dpartner");
        assertTrue(waitFor(() -> channel.getString(":gp_cn2", "").equals("partner#N/A#N/A")));
        assertEquals(123456, channel.getInt(":chid", 0));
        assertTrue(Adjust.EVENTS.contains("referrer utm_source%3D123456%26utm_content%3D1001%26pid%3Dpartner"));
        assertTrue(AppsFlyerLib.EVENTS.contains("referrer utm_source%3D123456%26utm_content%3D1001%26pid%3Dpartner"));

        // A referrer whose channel is no number leaves the channel as it was.
        install("utm_source%3Dnews%26pid%3Dother");
        assertTrue(waitFor(() -> channel.getString(":gp_cn2", "").equals("other#N/A#N/A")));
        assertEquals(123456, channel.getInt(":chid", 0));
    }
}
