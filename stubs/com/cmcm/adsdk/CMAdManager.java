// Stand-in for the Cheetah Mobile ad SDK (not served by Maven Central): it loads nothing.
package com.cmcm.adsdk;

import android.content.Context;

public final class CMAdManager {
    private CMAdManager() {
    }

    public static void applicationInit(Context context, String mediaId) {
    }
}
