// Stand-in for Yandex Mobile Ads (not served by Maven Central): it loads nothing.
package com.yandex.mobile.ads.nativeads;

public class NativeAdException extends Exception {
}
