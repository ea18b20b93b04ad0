// Stand-in for Google Mobile Ads (not served by Maven Central): it loads nothing.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
