package android.ext.widget;

import android.ext.util.Config;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import java.util.Locale;

public class TextViewUtils {

    /**
     * Tints one compound drawable, index as in getCompoundDrawables (0 left, 1 top, 2 right,
     * 3 bottom). Relative (start/end) drawables are tried when the absolute one is missing.
     */
    public static void setColorFilter(TextView textView, int index, int color) {
        Drawable d = textView.getCompoundDrawables()[index];

        if (d == null && Config.API_LEVEL >= 17) {
            d = textView.getCompoundDrawablesRelative()[index];
        }

        if (d != null) {
            d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            textView.invalidate();
        }
    }

    public static void setTextLocale(TextView textView, Locale locale) {
        if (locale != null && Config.API_LEVEL >= 17) {
            textView.setTextLocale(locale);
        }
    }
}
