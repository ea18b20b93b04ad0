// Stand-in for the Facebook Audience Network SDK (not served by Maven Central): it loads nothing.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Answers every load with a no-fill error, posted on the main looper.
 */
public class NativeAd implements Ad {
    private AdListener m_listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        m_listener = listener;
    }

    /**
     * Unlike the Audience Network SDK, which requests an ad, this stub never loads one and only
     * posts a "No fill" error to the listener.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (m_listener != null) m_listener.onError(NativeAd.this, new AdError(1001, "No fill"));
            }
        });
    }

    public void setImpressionListener(ImpressionListener listener) {
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public Rating getAdStarRating() {
        return null;
    }

    public void registerViewForInteraction(android.view.View view, java.util.List<android.view.View> views) {
    }

    public void unregisterView() {
    }

    public static class Image {
        public String getUrl() {
            return null;
        }
    }

    public static class Rating {
        public double getValue() {
            return 0;
        }

        public double getScale() {
            return 5;
        }
    }

    public void destroy() {
        m_listener = null;
    }
}
