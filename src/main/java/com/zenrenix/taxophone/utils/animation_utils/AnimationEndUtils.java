package com.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;

/**
 * An animation of one property of a view (its alpha, layout height or bottom margin) from one
 * value to another over a duration, which tells its listener when it has run to the end. Nothing
 * moves until start. Also the callbacks told when an animation ends.
 */
public class AnimationEndUtils {

    public interface AnimationEndListener {
        void onAnimationEnd();
    }

    /**
     * Calls the listener when it is not null.
     */
    public static void notifyEnd(AnimationEndListener listener) {
        if (listener != null) {
            listener.onAnimationEnd();
        }
    }

    private final View view;
    private final AnimationHelper.AnimationProperty property;
    private final int from;
    private final ValueAnimator animator;
    private AnimationEndListener endListener;

    public AnimationEndUtils(View view, AnimationHelper.AnimationProperty property, int from, int to, long durationMillis) {
        this.view = view;
        this.property = property;
        this.from = from;
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(Math.max(0L, durationMillis));
        animator.addUpdateListener(animation -> apply((Float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                cancelled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled animation did not reach its end value, so its listener is not told.
                if (!cancelled) {
                    notifyEnd(endListener);
                }
            }
        });
    }

    /**
     * The listener told once the animation has reached its end value; it may be set after start.
     */
    public void setOnAnimationEndListener(AnimationEndListener listener) {
        endListener = listener;
    }

    /**
     * Starts the animation from its first value. An earlier animation of this kind still running
     * on the view is stopped first (its listener is not told); AnimationHelper.resetAnimation
     * stops this one.
     */
    public void start() {
        if (view == null) {
            notifyEnd(endListener);
            return;
        }
        Object running = view.getTag(R.id.running_animator);
        if (running instanceof Animator && running != animator) {
            ((Animator) running).cancel();
        }
        if (property == AnimationHelper.AnimationProperty.HEIGHT && view.getTag(R.id.animated_layout_height) == null
                && view.getLayoutParams() != null) {
            // The height the layout gave the view, restored by AnimationHelper.resetView.
            view.setTag(R.id.animated_layout_height, view.getLayoutParams().height);
        }
        apply(from);
        AnimationHelper.setRunningAnimator(view, animator);
        animator.start();
    }

    private void apply(float value) {
        if (view == null) {
            return;
        }
        switch (property) {
            case ALPHA:
                view.setAlpha(value);
                break;
            case HEIGHT: {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params != null) {
                    params.height = Math.max(0, Math.round(value));
                    view.setLayoutParams(params);
                }
                break;
            }
            case MARGIN_BOTTOM: {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) params).bottomMargin = Math.round(value);
                    view.setLayoutParams(params);
                }
                break;
            }
        }
    }
}
