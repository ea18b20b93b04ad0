// Stand-in for Yandex Mobile Ads (not served by Maven Central): it loads nothing.
package com.yandex.mobile.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Answers every load with a no-fill error, posted on the main looper.
 */
public class AdView extends View {
    private AdEventListener m_listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
    }

    public void setBlockId(String blockId) {
    }

    public void setAdEventListener(AdEventListener listener) {
        m_listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (m_listener != null) m_listener.onAdFailedToLoad(new AdRequestError("No fill"));
            }
        });
    }
}
