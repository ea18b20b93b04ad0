// Stand-in for Yandex Mobile Ads (not served by Maven Central): it loads nothing.
package com.yandex.mobile.ads;

public interface AdEventListener {
    void onAdLoaded();
    void onAdFailedToLoad(AdRequestError error);
    void onAdOpened();
    void onAdClosed();
    void onAdLeftApplication();
}
