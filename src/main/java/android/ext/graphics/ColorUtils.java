package android.ext.graphics;

import android.graphics.Color;

public class ColorUtils {

    /** Luminance of the colour, 0 (black) to 255 (white). */
    public static int gray(int color) {
        return (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
    }

    /** Per-channel blend of c0 and c1: t = 0 gives c0, t = 1 gives c1. */
    public static int lerp(int c0, int c1, float t) {
        return Color.argb(mix(Color.alpha(c0), Color.alpha(c1), t),
                          mix(Color.red(c0), Color.red(c1), t),
                          mix(Color.green(c0), Color.green(c1), t),
                          mix(Color.blue(c0), Color.blue(c1), t));
    }

    private static int mix(int a, int b, float t) {
        return Math.round(a + (b - a) * t);
    }
}
