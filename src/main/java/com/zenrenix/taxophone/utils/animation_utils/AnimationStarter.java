package com.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;

import com.zenrenix.taxophone.view.view.select_crew.BlackBackgroundView;

/**
 * Lets the user pull an overlay panel (shown over a dimmed background) down with a finger. The
 * background lightens as the panel goes down; released past a third of its height the panel
 * slides away and the listener hears that it closed, otherwise it springs back.
 */
public class AnimationStarter {

    private final BlackBackgroundView.Listener listener;
    private float downY = -1f;

    public AnimationStarter(BlackBackgroundView.Listener listener) {
        this.listener = listener;
    }

    public void handleTouch(View panel, View background, MotionEvent event) {
        if (panel == null || event == null) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY < 0) {
                    downY = event.getRawY();
                }
                float offset = Math.max(0f, event.getRawY() - downY);
                panel.setTranslationY(offset);
                if (background != null && panel.getHeight() > 0) {
                    background.setAlpha(1f - Math.min(1f, offset / panel.getHeight()));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float pulled = downY < 0 ? 0f : event.getRawY() - downY;
                downY = -1f;
                if (panel.getHeight() > 0 && pulled > panel.getHeight() / 3f) {
                    SheetAnimator.hide(panel, background, () -> {
                        if (listener != null) listener.onMainMenuClosed();
                    });
                } else {
                    panel.animate().translationY(0f).setDuration(SheetAnimator.DURATION).start();
                    if (background != null) background.animate().alpha(1f).setDuration(SheetAnimator.DURATION).start();
                }
                break;
            default:
                break;
        }
    }
}
