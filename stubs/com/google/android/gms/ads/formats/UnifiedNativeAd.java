// Stand-in for Google Mobile Ads (not served by Maven Central): it loads nothing.
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class UnifiedNativeAd {
    public abstract String getHeadline();
    public abstract String getBody();
    public abstract NativeAd.Image getIcon();
    public abstract List<NativeAd.Image> getImages();
    public abstract Double getStarRating();
    public abstract String getCallToAction();
    public abstract void destroy();

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
