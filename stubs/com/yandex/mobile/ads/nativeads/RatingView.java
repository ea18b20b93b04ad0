// Stand-in for Yandex Mobile Ads (not served by Maven Central): it loads nothing.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Placed by the native ad layout, hence the inflater's constructor.
 */
public class RatingView extends View {
    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
