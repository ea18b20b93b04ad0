/*
 * Gives all four Animator.AnimatorListener callbacks, cancel included, empty bodies, so a subclass
 * overrides only those it needs.
 */
package android.ext.view.animation;

import android.animation.Animator;

public abstract class SimpleAnimatorListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animator) {}

    @Override
    public void onAnimationEnd(Animator animator) {}

    @Override
    public void onAnimationCancel(Animator animator) {}

    @Override
    public void onAnimationRepeat(Animator animator) {}
}
