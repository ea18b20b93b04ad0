package android.ext.graphics.drawable;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

/**
 * A black scrim fading to transparent along the orientation, with alpha following a cubic curve
 * rather than a straight line, so the fade has no visible edge.
 */
public class CubicGradientDrawable extends GradientDrawable {

    private static final int STOPS = 8;
    private static final int ALPHA = 0x80;

    public CubicGradientDrawable(Orientation orientation) {
        super(orientation, colors());
    }

    private static int[] colors() {
        final int[] colors = new int[STOPS + 1];
        for (int i = 0; i <= STOPS; i++) {
            final float t = 1 - (float) i / STOPS;
            colors[i] = Color.argb(Math.round(ALPHA * t * t * t), 0, 0, 0);
        }
        return colors;
    }
}
