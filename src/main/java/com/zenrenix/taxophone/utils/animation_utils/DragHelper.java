package com.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import ef.TouchParams;

/**
 * Drags the middle container of the special transport screen between its collapsed height (its
 * height when the drag starts) and the height of the whole container, snapping to the nearer one
 * when the finger lifts. The listener hears when a drag starts and where it ended.
 */
public class DragHelper {

    public interface Listener {
        void onDragStarted();

        void onExpanded();

        void onCollapsed();
    }

    static final long SNAP_DURATION = 200L;

    private final int touchSlop;
    private View animatedView;
    private int collapsedHeight = -1;
    private int startHeight;
    private float startY = -1f;
    private boolean dragging;
    private ValueAnimator snap;

    public DragHelper(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Feeds one touch of a drag; the views come from the params.
     */
    public void onTouch(TouchParams params, Listener listener) {
        if (params == null || params.event == null || params.middleContainer == null) {
            return;
        }
        MotionEvent event = params.event;
        View view = params.middleContainer;
        animatedView = view;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancel(view);
                startY = event.getRawY();
                startHeight = view.getHeight();
                if (collapsedHeight < 0) {
                    collapsedHeight = startHeight;
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startY < 0) {
                    startY = event.getRawY();
                    startHeight = view.getHeight();
                }
                float delta = startY - event.getRawY();
                if (!dragging && Math.abs(delta) > touchSlop) {
                    dragging = true;
                    if (listener != null) listener.onDragStarted();
                }
                if (dragging) {
                    int max = maxHeight(params);
                    setHeight(view, (int) Math.max(getCollapsedHeight(), Math.min(max, startHeight + delta)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    int max = maxHeight(params);
                    boolean expand = view.getHeight() > (getCollapsedHeight() + max) / 2;
                    snapTo(view, expand ? max : getCollapsedHeight(), () -> {
                        if (listener == null) return;
                        if (expand) listener.onExpanded(); else listener.onCollapsed();
                    });
                }
                dragging = false;
                startY = -1f;
                break;
            default:
                break;
        }
    }

    /**
     * The height the container had when first dragged; 0 before any drag.
     */
    public int getCollapsedHeight() {
        return Math.max(collapsedHeight, 0);
    }

    /**
     * The view the last drag moved, or null.
     */
    public View getAnimatedView() {
        return animatedView;
    }

    /**
     * Leaves the view at its collapsed height.
     */
    public void collapse(View view) {
        setHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Leaves the view filling its parent.
     */
    public void expand(View view) {
        setHeight(view, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Stops a snap running on the view.
     */
    public void cancel(View view) {
        if (snap != null && (view == null || view == animatedView)) {
            snap.removeAllListeners();
            snap.cancel();
            snap = null;
        }
    }

    /**
     * Forgets the collapsed height, to be measured again at the next drag (the content changed).
     */
    public void reset() {
        collapsedHeight = -1;
        dragging = false;
        startY = -1f;
    }

    private static int maxHeight(TouchParams params) {
        View whole = params.allContainer != null ? params.allContainer : params.middleContainer.getRootView();
        return whole.getHeight();
    }

    private void snapTo(View view, int height, Runnable onEnd) {
        cancel(view);
        snap = ValueAnimator.ofInt(view.getHeight(), height);
        snap.setDuration(SNAP_DURATION);
        snap.addUpdateListener(a -> setHeight(view, (Integer) a.getAnimatedValue()));
        snap.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                snap = null;
                onEnd.run();
            }
        });
        snap.start();
    }

    private static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }
}
