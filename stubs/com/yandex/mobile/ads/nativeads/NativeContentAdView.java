// Stand-in for Yandex Mobile Ads (not served by Maven Central): it loads nothing.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the asset views the SDK would fill; no ad ever binds here.
 */
public class NativeContentAdView extends FrameLayout {
    public NativeContentAdView(Context context) {
        super(context);
    }

    public void setIconView(ImageView view) {
    }

    public void setTitleView(TextView view) {
    }

    public void setSponsoredView(TextView view) {
    }

    public void setBodyView(TextView view) {
    }

    public void setImageView(ImageView view) {
    }

    public void setWarningView(TextView view) {
    }

    public void setDomainView(TextView view) {
    }

    public void setAgeView(TextView view) {
    }
}
