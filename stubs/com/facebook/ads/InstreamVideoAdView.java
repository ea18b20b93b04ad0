// Stand-in for the Facebook Audience Network SDK (not served by Maven Central): it loads nothing.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Answers every load with a no-fill error, posted on the main looper.
 */
public class InstreamVideoAdView extends android.view.View implements Ad {
    private InstreamVideoAdListener m_listener;

    public InstreamVideoAdView(Context context, String placementId, AdSize size) {
        super(context);
    }

    public void setAdListener(InstreamVideoAdListener listener) {
        m_listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (m_listener != null) m_listener.onError(InstreamVideoAdView.this, new AdError(1001, "No fill"));
            }
        });
    }

    public boolean show() {
        return false;
    }

    public void destroy() {
        m_listener = null;
    }
}
