// Stand-in for Yandex Mobile Ads (not served by Maven Central): it loads nothing.
package com.yandex.mobile.ads;

public final class AdSize {
    public static final AdSize BANNER_320x50 = new AdSize();
    public static final AdSize BANNER_300x250 = new AdSize();
    public static final AdSize BANNER_728x90 = new AdSize();

    private AdSize() {
    }
}
