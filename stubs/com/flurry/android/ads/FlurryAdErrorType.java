// Stand-in for Flurry's native ads SDK (not served by Maven Central): it loads nothing.
package com.flurry.android.ads;

public enum FlurryAdErrorType {
    FETCH
}
