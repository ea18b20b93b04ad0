package android.ext.support;

import android.os.Build;
import android.view.View;

public class ViewCompat {

    /** Elevation exists from API 21; below it this does nothing. */
    public static void setElevation(View view, float elevation) {
        if (Build.VERSION.SDK_INT >= 21) view.setElevation(elevation);
    }
}
