// Stand-in for Yandex Mobile Ads (not served by Maven Central): it loads nothing.
package com.yandex.mobile.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Answers every load with a no-fill error, posted on the main looper.
 */
public class InterstitialAd {
    private InterstitialEventListener m_listener;

    public InterstitialAd(Context context) {
    }

    public void setBlockId(String blockId) {
    }

    public void setInterstitialEventListener(InterstitialEventListener listener) {
        m_listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (m_listener != null) m_listener.onInterstitialFailedToLoad(new AdRequestError("No fill"));
            }
        });
    }

    public void show() {
    }
}
