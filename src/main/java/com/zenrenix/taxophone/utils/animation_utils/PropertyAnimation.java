/*
 * Animates one margin of a view between two integers: the constructor builds a ValueAnimator whose
 * every frame writes the current value into the view's margin layout params, and start and cancel
 * only drive that animator.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * An animation of one layout property of a view (a margin), from one value to another over a
 * duration. Nothing moves until start.
 */
public class PropertyAnimation {

    private final ValueAnimator animator;

    public PropertyAnimation(View view, AnimationHelper.Property property, int from, int to, long durationMillis) {
        animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(animation -> apply(view, property, (Integer) animation.getAnimatedValue()));
    }

    private static void apply(View view, AnimationHelper.Property property, int value) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Views whose layout params carry no margins are left as they are on every frame.
        if (!(params instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
        // Any property other than MARGIN_BOTTOM moves the top margin.
        if (property == AnimationHelper.Property.MARGIN_BOTTOM) {
            margins.bottomMargin = value;
        } else {
            margins.topMargin = value;
        }
        // Setting the params back is what makes the view lay out again with the new margin.
        view.setLayoutParams(margins);
    }

    public void start() {
        animator.start();
    }

    public void cancel() {
        animator.cancel();
    }
}
