// Stand-in for Flurry's native ads SDK (not served by Maven Central): it loads nothing.
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Answers every fetch with a FETCH error, posted on the main looper.
 */
public class FlurryAdNative {
    private FlurryAdNativeListener m_listener;

    public FlurryAdNative(Context context, String adSpace) {
    }

    public void setListener(FlurryAdNativeListener listener) {
        m_listener = listener;
    }

    public void setTargeting(FlurryAdTargeting targeting) {
    }

    public void fetchAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (m_listener != null) m_listener.onError(FlurryAdNative.this, FlurryAdErrorType.FETCH, 0);
            }
        });
    }

    public FlurryAdNativeAsset getAsset(String name) {
        return null;
    }

    public void setTrackingView(View view) {
    }

    public void removeTrackingView() {
    }

    public boolean isExpired() {
        return false;
    }

    public void destroy() {
        m_listener = null;
    }
}
