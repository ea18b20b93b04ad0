// Stand-in for the Cheetah Mobile ad SDK (not served by Maven Central): it loads nothing.
package com.cmcm.adsdk.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cmcm.baseapi.ads.INativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers every load with a no-fill error (10002), posted on the main looper.
 */
public class NativeAdListManager {
    private final INativeAdListListener m_listener;

    public NativeAdListManager(Context context, String posId, INativeAdListListener listener) {
        m_listener = listener;
    }

    public void loadAds(int count) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                m_listener.adFailedToLoad(10002);
            }
        });
    }

    public List<INativeAd> getAdList() {
        return new ArrayList<INativeAd>();
    }
}
