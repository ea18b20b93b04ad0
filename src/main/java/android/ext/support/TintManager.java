package android.ext.support;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class TintManager {

    /** The drawable, mutated and tinted with the theme colour colorAttr. */
    public static Drawable getDrawable(Context context, int drawableId, int colorAttr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { colorAttr });
        int color = a.getColor(0, 0);
        a.recycle();

        // Drawables named "_mult" keep their shading, so they are multiplied; the others are
        // recoloured.
        PorterDuff.Mode mode = context.getResources().getResourceEntryName(drawableId).endsWith("_mult")
                ? PorterDuff.Mode.MULTIPLY : PorterDuff.Mode.SRC_IN;
        Drawable drawable = ContextCompat.getDrawable(context, drawableId).mutate();
        drawable.setColorFilter(color, mode);
        return drawable;
    }
}
