// Stand-in for the Smart AdServer display SDK (not served by Maven Central): it loads nothing.
package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

public class SASBannerView extends SASAdView {
    public SASBannerView(Context context) {
        super(context);
    }
}
