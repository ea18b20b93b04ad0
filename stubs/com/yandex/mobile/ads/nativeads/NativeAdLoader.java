// Stand-in for Yandex Mobile Ads (not served by Maven Central): it loads nothing.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;

/**
 * Answers every load with a no-fill error, posted on the main looper.
 */
public class NativeAdLoader {
    private OnLoadListener m_listener;

    public NativeAdLoader(Context context, String blockId) {
    }

    public void setOnLoadListener(OnLoadListener listener) {
        m_listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (m_listener != null) m_listener.onAdFailedToLoad(new AdRequestError("No fill"));
            }
        });
    }

    public interface OnLoadListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
        void onContentAdLoaded(NativeContentAd ad);
        void onAdFailedToLoad(AdRequestError error);
    }
}
