/*
 * Reads the default display's size and density into a new DisplayMetrics object, using the
 * full-screen call when the API level allows it.
 */
package android.ext.support;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayCompat {

    /** The whole screen, system bars included (before API 17, only the application area). */
    public static DisplayMetrics getRealMetrics(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics exists from API 17; getMetrics gives only the application area.
        if (Build.VERSION.SDK_INT >= 17) display.getRealMetrics(metrics);
        else display.getMetrics(metrics);
        return metrics;
    }
}
