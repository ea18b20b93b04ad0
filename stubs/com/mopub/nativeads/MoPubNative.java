// Stand-in for MoPub's native ads SDK (not served by Maven Central): it loads nothing.
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Answers every request with a no-fill error, posted on the main looper.
 */
public class MoPubNative {
    private final MoPubNativeNetworkListener m_listener;

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        m_listener = listener;
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
    }

    public void makeRequest() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                m_listener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
            }
        });
    }

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd ad);
        void onNativeFail(NativeErrorCode error);
    }
}
