package android.ext.support;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;

public class DrawableCompat {

    /** 0 for no drawable, 255 when the level cannot tell (before API 19). */
    public static int getAlpha(Drawable drawable) {
        if (drawable == null) return 0;
        if (drawable instanceof ColorDrawable) return ((ColorDrawable) drawable).getAlpha();
        return Build.VERSION.SDK_INT >= 19 ? drawable.getAlpha() : 255;
    }

    /** The ARGB colour of a plain colour or shape drawable, 0 for anything else. */
    public static int getColor(Drawable drawable) {
        if (drawable instanceof ColorDrawable) return ((ColorDrawable) drawable).getColor();
        if (drawable instanceof GradientDrawable && Build.VERSION.SDK_INT >= 24) {
            android.content.res.ColorStateList color = ((GradientDrawable) drawable).getColor();
            return color != null ? color.getDefaultColor() : 0;
        }
        return 0;
    }
}
