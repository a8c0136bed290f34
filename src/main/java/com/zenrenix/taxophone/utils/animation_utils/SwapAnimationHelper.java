package com.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

/**
 * Animates two stacked views trading places: each slides to where the other one stands. When
 * both have arrived they are put back where they were and the callback runs, so the caller can
 * swap their contents instead.
 */
public class SwapAnimationHelper {

    private static final long DURATION_MS = 250L;

    private View pendingView;
    private Runnable pendingEnd;

    public void animateSwap(View first, View second, Runnable onSwapped) {
        int distance = (first != null && second != null) ? second.getTop() - first.getTop() : 0;
        if (distance == 0 || first.getVisibility() != View.VISIBLE || second.getVisibility() != View.VISIBLE) {
            // Nothing to show moving (not laid out yet, or one of them hidden).
            if (onSwapped != null) {
                onSwapped.run();
            }
            return;
        }
        Runnable previous = (pendingView == first || pendingView == second) ? pendingEnd : null;
        first.animate().cancel();
        second.animate().cancel();
        if (previous != null) {
            pendingView = null;
            pendingEnd = null;
            previous.run();
        }
        Runnable endAction = () -> {
            if (pendingView == second) {
                pendingView = null;
                pendingEnd = null;
            }
            first.setTranslationY(0f);
            second.setTranslationY(0f);
            if (onSwapped != null) {
                onSwapped.run();
            }
        };
        pendingView = second;
        pendingEnd = endAction;
        first.animate().translationY(distance).setDuration(DURATION_MS).start();
        second.animate().translationY(-distance).setDuration(DURATION_MS).withEndAction(endAction).start();
    }
}
