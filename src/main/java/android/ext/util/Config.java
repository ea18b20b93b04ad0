/*
 * Exposes the platform API level as a constant and reports whether the current configuration is
 * landscape.
 */
package android.ext.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public class Config {

    /**
     * Read once, when the class is initialised.
     */
    public static final int API_LEVEL = Build.VERSION.SDK_INT;

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
