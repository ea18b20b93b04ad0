// Stand-in for Yandex Mobile Ads (not served by Maven Central): it loads nothing.
package com.yandex.mobile.ads.nativeads;

public interface NativeContentAd {
    void bindContentAd(NativeContentAdView view) throws NativeAdException;
}
