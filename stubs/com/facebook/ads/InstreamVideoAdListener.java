// Stand-in for the Facebook Audience Network SDK (not served by Maven Central): it loads nothing.
package com.facebook.ads;

public interface InstreamVideoAdListener extends AdListener {
    void onAdVideoComplete(Ad ad);
}
