// Stand-in for the Cheetah Mobile ad SDK (not served by Maven Central): it loads nothing.
package com.cmcm.baseapi.ads;

import android.view.View;

public interface INativeAd {
    String getAdTitle();
    String getAdBody();
    String getAdIconUrl();
    String getAdCoverImageUrl();
    double getAdStarRating();
    String getAdCallToAction();
    boolean registerViewForInteraction(View view);
    void unregisterView();
    boolean hasExpired();
}
