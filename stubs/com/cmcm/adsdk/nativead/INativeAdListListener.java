// Stand-in for the Cheetah Mobile ad SDK (not served by Maven Central): it loads nothing.
package com.cmcm.adsdk.nativead;

import com.cmcm.baseapi.ads.INativeAd;

public interface INativeAdListListener {
    void onLoadProcess();
    void adLoaded();
    void adFailedToLoad(int error);
    void adClicked(INativeAd ad);
}
