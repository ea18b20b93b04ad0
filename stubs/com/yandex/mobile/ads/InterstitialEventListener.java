// Stand-in for Yandex Mobile Ads (not served by Maven Central): it loads nothing.
package com.yandex.mobile.ads;

public interface InterstitialEventListener {
    void onInterstitialLoaded();
    void onInterstitialFailedToLoad(AdRequestError error);
    void onInterstitialShown();
    void onInterstitialDismissed();
}
