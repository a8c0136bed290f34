package com.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Slides the invoice form up from below the screen and down again, and lets the user drag it
 * down: released far enough it goes away, otherwise it springs back.
 */
public class InvoiceAnimator {
    private static final long DURATION_MS = 250;
    /** Share of the travel the form must be dragged down to go away on release. */
    private static final float DISMISS_SHARE = 0.25f;

    private final Listener listener;
    private float dragStartY = Float.NaN;

    /**
     * Told how a drag ended, to fade the form out or back in.
     */
    public interface Listener {
        void hideInvoiceAnimated();

        void showInvoiceAnimated();
    }

    /**
     * The views of one animation: the dimmed background, the form's container, the form, the
     * draggable container; the form's top position where the animation starts and where it ends;
     * the touch event for a drag (null otherwise); and what runs at the end.
     */
    public static class Params {
        final View background;
        final View container;
        final View content;
        final View draggable;
        final int from;
        final int to;
        final MotionEvent event;
        final AnimationCallbacks.AnimationEndListener endListener;

        public Params(View background, View container, View content, View draggable, int from, int to,
                      MotionEvent event, AnimationCallbacks.AnimationEndListener endListener) {
            this.background = background;
            this.container = container;
            this.content = content;
            this.draggable = draggable;
            this.from = from;
            this.to = to;
            this.event = event;
            this.endListener = endListener;
        }
    }

    public InvoiceAnimator(Listener listener) {
        this.listener = listener;
    }

    /**
     * From below the screen (from) up to the form's place (to), fading everything in.
     */
    public void show(Params params) {
        animate(params, 1f);
    }

    /**
     * From the form's place (from) down below the screen (to), fading everything out.
     */
    public void hide(Params params) {
        animate(params, 0f);
    }

    private void animate(Params params, float alpha) {
        params.container.setTranslationY(params.from);
        params.background.animate().alpha(alpha).setDuration(DURATION_MS).start();
        params.content.animate().alpha(alpha).setDuration(DURATION_MS).start();
        params.draggable.animate().alpha(alpha).setDuration(DURATION_MS).start();
        params.container.animate().alpha(alpha).translationY(params.to).setDuration(DURATION_MS)
                .withEndAction(() -> {
                    if (params.endListener != null) {
                        params.endListener.onAnimationEnd();
                    }
                })
                .start();
    }

    /**
     * Follows a finger on the draggable container: the form moves down with it (never above its
     * place), and on release the listener is told to hide it when it went down a quarter of the
     * way (params.to - params.from), else to show it again.
     */
    public void handleDrag(Params params, Listener dragListener) {
        MotionEvent event = params.event;
        if (event == null) {
            return;
        }
        Listener target = dragListener != null ? dragListener : listener;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragStartY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Float.isNaN(dragStartY)) {
                    dragStartY = event.getRawY();
                }
                float offset = Math.max(0f, event.getRawY() - dragStartY);
                params.container.setTranslationY(params.from + offset);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float dragged = Float.isNaN(dragStartY) ? 0f : Math.max(0f, event.getRawY() - dragStartY);
                dragStartY = Float.NaN;
                float travel = Math.abs(params.to - params.from);
                params.container.animate().translationY(params.from).setDuration(DURATION_MS).start();
                if (target != null) {
                    if (dragged > travel * DISMISS_SHARE) {
                        target.hideInvoiceAnimated();
                    } else {
                        target.showInvoiceAnimated();
                    }
                }
                break;
            default:
                break;
        }
    }
}
