package com.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Expands or collapses a view by animating its layout height.
 */
public class RevealAnimator {

    /**
     * Duration of a full reveal in milliseconds.
     */
    static final long DURATION = 250;

    /**
     * Moves the view's layout height to the given height (0 collapses it), animated or at once,
     * then runs onEnd, which may be null. A reveal still running on the view is stopped first and
     * its callback dropped.
     */
    public void animate(final View view, final int height, boolean doAnimation, final Runnable onEnd) {
        if (view == null) {
            if (onEnd != null) { onEnd.run(); }
            return;
        }

        AnimationHelper.resetAnimation(view);

        int startHeight = view.getLayoutParams() != null && view.getLayoutParams().height >= 0
                          ? view.getLayoutParams().height
                          : view.getHeight();

        if (!doAnimation || startHeight == height) {
            setHeight(view, height);
            if (onEnd != null) { onEnd.run(); }
            return;
        }

        ValueAnimator animator = ValueAnimator.ofInt(startHeight, height);
        animator.setDuration(DURATION);
        animator.addUpdateListener(animation -> setHeight(view, (Integer) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                AnimationHelper.setRunningAnimator(view, null);
                setHeight(view, height);
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });

        AnimationHelper.setRunningAnimator(view, animator);
        animator.start();
    }

    private static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) { return; }
        params.height = height;
        view.setLayoutParams(params);
    }
}
