package android.ext.view.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationUtils {

    private static final int DURATION = 300;

    /** Slides the view into place; up tells the direction of the move. */
    public static void show(View view, boolean up) {
        if (view.getVisibility() == View.VISIBLE) return;
        start(view, translate(up ? 1 : -1, 0), View.VISIBLE);
    }

    /** Slides the view out of place, then hides it; up tells the direction of the move. */
    public static void hide(View view, boolean up) {
        if (view.getVisibility() != View.VISIBLE) return;
        start(view, translate(0, up ? -1 : 1), View.GONE);
    }

    public static void fadeIn(View view) {
        if (view.getVisibility() == View.VISIBLE) return;
        start(view, new AlphaAnimation(0, 1), View.VISIBLE);
    }

    public static void fadeOut(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        start(view, new AlphaAnimation(1, 0), View.GONE);
    }

    /** Vertical move, in heights of the view. */
    private static Animation translate(float fromY, float toY) {
        return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
    }

    private static void start(View view, Animation animation, int visibility) {
        animation.setDuration(DURATION);
        view.startAnimation(animation);
        // A view hidden while animating is still drawn until its animation ends.
        view.setVisibility(visibility);
    }
}
