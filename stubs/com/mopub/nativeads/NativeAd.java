// Stand-in for MoPub's native ads SDK (not served by Maven Central): it loads nothing.
package com.mopub.nativeads;

import android.view.View;

public abstract class NativeAd {
    public abstract BaseNativeAd getBaseNativeAd();
    public abstract void prepare(View view);
    public abstract void clear(View view);
    public abstract void destroy();
}
