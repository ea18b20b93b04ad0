// Stand-in for Flurry's native ads SDK (not served by Maven Central): it loads nothing.
package com.flurry.android.ads;

public interface FlurryAdNativeListener {
    void onFetched(FlurryAdNative ad);
    void onError(FlurryAdNative ad, FlurryAdErrorType type, int code);
    void onClicked(FlurryAdNative ad);
    void onImpressionLogged(FlurryAdNative ad);
    void onExpanded(FlurryAdNative ad);
    void onCollapsed(FlurryAdNative ad);
    void onShowFullscreen(FlurryAdNative ad);
    void onCloseFullscreen(FlurryAdNative ad);
    void onAppExit(FlurryAdNative ad);
}
