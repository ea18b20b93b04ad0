// Stand-in for Yandex Mobile Ads (not served by Maven Central): it loads nothing.
package com.yandex.mobile.ads.nativeads;

public interface NativeAppInstallAd {
    void bindAppInstallAd(NativeAppInstallAdView view) throws NativeAdException;
}
