package com.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Fade animations that show or hide a view.
 */
public abstract class LinkAnimations {

    /**
     * Fade duration in milliseconds.
     */
    static final long FADE_DURATION = 200;

    /**
     * Fades the view in (made VISIBLE first) or out (GONE at the end), then runs onEnd, which may
     * be null. A running fade on the view is stopped first.
     */
    public static void animateVisibility(final View view, final boolean visible, final Runnable onEnd) {
        if (view == null) {
            if (onEnd != null) { onEnd.run(); }
            return;
        }

        AnimationHelper.resetAnimation(view);

        if (visible) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
            }
        }

        view.animate()
            .alpha(visible ? 1f : 0f)
            .setDuration(FADE_DURATION)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.animate().setListener(null);
                    if (!visible) {
                        view.setVisibility(View.GONE);
                        // Left opaque so a later plain setVisibility(VISIBLE) shows the view.
                        view.setAlpha(1f);
                    }
                    if (onEnd != null) {
                        onEnd.run();
                    }
                }
            })
            .start();
    }


    /**
     * Moves the view up by offset pixels (its translation becomes -offset); 0 puts it back.
     */
    public static void animateTranslation(final View view, final int offset) {
        if (view == null) {
            return;
        }
        AnimationHelper.resetAnimation(view);
        view.animate().translationY(-offset).setDuration(FADE_DURATION).start();
    }

    /**
     * Moves the view down by offset pixels, out of the way of what shows above it.
     */
    public static void slideDown(final View view, final int offset) {
        if (view == null) {
            return;
        }
        AnimationHelper.resetAnimation(view);
        view.animate().translationY(offset).setDuration(FADE_DURATION).start();
    }
}
