/*
 * Extends the platform flipper with fade animations by default and a way to switch to a child
 * without any animation.
 */
package android.ext.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;

public class ViewFlipper extends android.widget.ViewFlipper {

    public ViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A cross-fade unless the layout gives other animations.
        if (getInAnimation() == null) setInAnimation(context, android.R.anim.fade_in);
        if (getOutAnimation() == null) setOutAnimation(context, android.R.anim.fade_out);
    }

    public void setDisplayedChild(int whichChild, boolean animate) {
        if (animate) {
            setDisplayedChild(whichChild);
            return;
        }

        Animation in = getInAnimation();
        Animation out = getOutAnimation();
        // Both animations are cleared for this one switch and put back afterwards, so later
        // switches animate as before.
        setInAnimation(null);
        setOutAnimation(null);
        setDisplayedChild(whichChild);
        setInAnimation(in);
        setOutAnimation(out);
    }
}
