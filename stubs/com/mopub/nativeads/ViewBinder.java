// Stand-in for MoPub's native ads SDK (not served by Maven Central): it loads nothing.
package com.mopub.nativeads;

public class ViewBinder {
    private ViewBinder() {
    }

    public static class Builder {
        public Builder(int layoutId) {
        }

        public ViewBinder build() {
            return new ViewBinder();
        }
    }
}
