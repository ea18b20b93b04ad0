// Stand-in for Google Mobile Ads (not served by Maven Central): it loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Answers every load with a no-fill error (3), posted on the main looper.
 */
public class AdLoader {
    private final AdListener m_listener;

    private AdLoader(AdListener listener) {
        m_listener = listener;
    }

    public void loadAd(AdRequest request) {
        fail();
    }

    public void loadAd(PublisherAdRequest request) {
        fail();
    }

    private void fail() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (m_listener != null) m_listener.onAdFailedToLoad(3);
            }
        });
    }

    public static class Builder {
        private AdListener m_listener;

        public Builder(Context context, String adUnitId) {
        }

        /**
         * The listener is ignored, so unlike the real SDK no native ad is ever delivered; every
         * load ends in onAdFailedToLoad(3) instead.
         */
        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            m_listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(m_listener);
        }
    }
}
