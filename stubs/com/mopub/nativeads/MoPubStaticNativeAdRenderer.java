// Stand-in for MoPub's native ads SDK (not served by Maven Central): it loads nothing.
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {
    public MoPubStaticNativeAdRenderer(ViewBinder binder) {
    }
}
