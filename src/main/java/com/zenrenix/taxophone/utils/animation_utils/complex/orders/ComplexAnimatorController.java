package com.zenrenix.taxophone.utils.animation_utils.complex.orders;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import geometry.AnimationOrigin;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Builds the animator queues that move the crew screen's bottom sheet between its states. A
 * preparation queue fades the panel that is leaving; an animation queue resizes the sheet to the
 * height of the target state. The queues are played by AnimationQueueRunner.
 */
public class ComplexAnimatorController {

    public enum Animation {
        EXPAND,
        COLLAPSE,
        SELECT,
        STATUS,
        CHAT_EXPAND,
        AUCTION_EXPAND,
        CANCEL_EXPAND,
        ACCELERATE_EXPAND,
        ACCELERATE_SEMI_EXPAND,
        ACCELERATE_COLLAPSE,
        EXPAND_BOTTOM_BLOCK,
        COLLAPSE_BOTTOM_BLOCK
    }

    static final long FADE_DURATION = 150L;
    static final long RESIZE_DURATION = 300L;

    private final Context context;

    public ComplexAnimatorController(Context context) {
        this.context = context;
    }

    public Queue emptyQueue() {
        return new ArrayDeque<Animator>();
    }

    /**
     * With fadeContent, the origin's alpha view fades out; onPrepared (may be null) runs when the
     * preparation is over.
     */
    public Queue buildPreparationQueue(AnimationOrigin origin, boolean fadeContent, Runnable onPrepared) {
        Queue<Animator> queue = new ArrayDeque<>();
        Animator step;
        if (fadeContent && origin != null && origin.alphaAnimationView != null) {
            step = ObjectAnimator.ofFloat(origin.alphaAnimationView, View.ALPHA, origin.alphaAnimationView.getAlpha(), 0f);
            step.setDuration(FADE_DURATION);
        } else {
            step = ValueAnimator.ofInt(0, 0).setDuration(0);
        }
        step.addListener(endAction(onPrepared));
        queue.add(step);
        return queue;
    }

    public Queue buildAnimationQueue(AnimationOrigin origin, Animation animation) {
        return buildAnimationQueue(origin, animation, null, null);
    }

    public Queue buildAnimationQueue(AnimationOrigin origin, Animation animation, Runnable onEnd) {
        return buildAnimationQueue(origin, animation, null, onEnd);
    }

    /**
     * Resizes the sheet to the target height of the animation; onStart and onEnd may be null. A
     * faded alpha view comes back to full opacity at the end.
     */
    public Queue buildAnimationQueue(AnimationOrigin origin, Animation animation, Runnable onStart, Runnable onEnd) {
        Queue<Animator> queue = new ArrayDeque<>();
        final View sheet = origin != null ? origin.bottomSheet : null;
        ValueAnimator resize;
        final boolean wrap = wrapsContent(animation);
        if (sheet != null) {
            int from = sheet.getHeight();
            int to = targetHeight(origin, animation, sheet);
            resize = ValueAnimator.ofInt(from, to);
            resize.addUpdateListener(a -> setHeight(sheet, (Integer) a.getAnimatedValue()));
        } else {
            resize = ValueAnimator.ofInt(0, 0);
        }
        resize.setDuration(sheet != null ? RESIZE_DURATION : 0);
        final View faded = origin != null ? origin.alphaAnimationView : null;
        resize.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator a) {
                if (onStart != null) onStart.run();
            }

            @Override
            public void onAnimationEnd(Animator a) {
                if (sheet != null && wrap) setHeight(sheet, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (faded != null) faded.setAlpha(1f);
                if (onEnd != null) onEnd.run();
            }
        });
        queue.add(resize);
        return queue;
    }

    static boolean wrapsContent(Animation animation) {
        switch (animation) {
            case STATUS:
            case COLLAPSE:
            case ACCELERATE_COLLAPSE:
            case COLLAPSE_BOTTOM_BLOCK:
                return true;
            default:
                return false;
        }
    }

    /**
     * Full states take the available height, half states half of it, and the collapsed states the
     * height the sheet's content wants (at most the available height).
     */
    static int targetHeight(AnimationOrigin origin, Animation animation, View sheet) {
        int available = origin.getAvailableHeight();
        if (available <= 0 && sheet.getRootView() != null) {
            available = sheet.getRootView().getHeight();
        }
        switch (animation) {
            case EXPAND:
            case CHAT_EXPAND:
            case AUCTION_EXPAND:
            case CANCEL_EXPAND:
            case ACCELERATE_EXPAND:
                return available;
            case SELECT:
            case ACCELERATE_SEMI_EXPAND:
            case EXPAND_BOTTOM_BLOCK:
                return available / 2;
            default:
                int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(sheet.getWidth(), 0), View.MeasureSpec.EXACTLY);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                sheet.measure(widthSpec, heightSpec);
                int wanted = sheet.getMeasuredHeight();
                return available > 0 ? Math.min(wanted, available) : wanted;
        }
    }

    static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    private static AnimatorListenerAdapter endAction(Runnable action) {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (action != null) action.run();
            }
        };
    }

}
