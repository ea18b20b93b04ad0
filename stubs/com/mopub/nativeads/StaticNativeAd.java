// Stand-in for MoPub's native ads SDK (not served by Maven Central): it loads nothing.
package com.mopub.nativeads;

public abstract class StaticNativeAd extends BaseNativeAd {
    public abstract String getTitle();
    public abstract String getText();
    public abstract String getIconImageUrl();
    public abstract String getMainImageUrl();
    public abstract Double getStarRating();
    public abstract String getCallToAction();
    public abstract String getPrivacyInformationIconClickThroughUrl();
}
