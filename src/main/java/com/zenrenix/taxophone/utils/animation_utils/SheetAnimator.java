package com.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import geometry.AnimationOrigin;

/**
 * Moves the crew screen's bottom sheet: follows a finger dragging it, snaps it up or down when
 * the finger lifts, and plays the expand and collapse animations. Its static helpers show and
 * hide an overlay panel over a dimmed background.
 */
public class SheetAnimator {

    /**
     * Where the sheet started its last move: near the top of the screen or near the bottom.
     */
    public enum Position {
        TOP,
        BOTTOM
    }

    static final long DURATION = 250L;

    private final int touchSlop;
    private View sheet;
    private Position position = Position.BOTTOM;
    private float dragStartY = -1f;
    private int dragStartHeight;
    private boolean dragging;
    private ValueAnimator running;

    public SheetAnimator(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The sheet the drag and snap animations move.
     */
    public void attach(View sheet) {
        this.sheet = sheet;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    /**
     * Grows the sheet to the origin's available height, then tells the listener.
     */
    public void expand(AnimationOrigin origin, AnimationEndUtils.AnimationEndListener listener) {
        View target = sheetOf(origin);
        int available = origin != null ? origin.getAvailableHeight() : 0;
        if (target == null || available <= 0) {
            AnimationEndUtils.notifyEnd(listener);
            return;
        }
        animateHeight(target, available, false, listener);
    }

    /**
     * Shrinks the sheet back to the height its content wants, then tells the listener.
     */
    public void collapse(AnimationOrigin origin, AnimationEndUtils.AnimationEndListener listener) {
        View target = sheetOf(origin);
        if (target == null) {
            AnimationEndUtils.notifyEnd(listener);
            return;
        }
        position = Position.BOTTOM;
        animateHeight(target, wantedHeight(target), true, listener);
    }

    /**
     * Shows or hides the sheet as the state asks (fading it), then runs onEnd.
     */
    public void animateLayout(AnimationOrigin state, Runnable onEnd) {
        View target = sheetOf(state);
        if (target == null) {
            if (onEnd != null) onEnd.run();
            return;
        }
        boolean visible = state.containerVisible;
        LinkAnimations.animateVisibility(target, visible, () -> {
            if (visible && state.auctionExpanded) {
                expand(state, () -> { if (onEnd != null) onEnd.run(); });
            } else if (onEnd != null) {
                onEnd.run();
            }
        });
    }

    /**
     * How far the view is pushed down out of its place, in pixels.
     */
    public int getHiddenOffset(View view) {
        return view == null ? 0 : Math.round(view.getTranslationY());
    }

    /**
     * The height of the status bar over the view's window, 0 while the view is not attached.
     */
    public int getStatusBarHeight(View view) {
        if (view == null) {
            return 0;
        }
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
        if (insets == null) {
            return 0;
        }
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        return bars.top;
    }

    /**
     * Feeds one touch of a drag on the sheet. A touch that ends within the touch slop is handed
     * back as a tap; a real drag snaps the sheet up (telling the listener) or down when it ends.
     */
    public void handleDrag(AnimationOrigin origin, AnimationCallbacks.Listener listener) {
        MotionEvent event = origin != null ? origin.motionEvent : null;
        View target = sheetOf(origin);
        if (event == null || target == null) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelRunning();
                dragStartY = event.getRawY();
                dragStartHeight = target.getHeight();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragStartY < 0) {
                    dragStartY = event.getRawY();
                    dragStartHeight = target.getHeight();
                }
                float delta = dragStartY - event.getRawY();
                if (!dragging && Math.abs(delta) > touchSlop) {
                    dragging = true;
                    if (delta > 0 && listener != null) listener.startContainerExpanding();
                }
                if (dragging) {
                    int max = Math.max(origin.getAvailableHeight(), dragStartHeight);
                    int height = (int) Math.max(0, Math.min(max, dragStartHeight + delta));
                    setHeight(target, height);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    if (listener != null && event.getActionMasked() == MotionEvent.ACTION_UP) listener.dispatchTapEvent(event);
                } else if (target.getHeight() > origin.getAvailableHeight() / 2) {
                    expand(origin, () -> { if (listener != null) listener.onContainerExpanded(); });
                } else {
                    collapse(origin, null);
                }
                dragStartY = -1f;
                dragging = false;
                break;
            default:
                break;
        }
    }

    /**
     * Slides the sheet down out of sight (its height goes to 0), then tells the listener; expand
     * brings it back.
     */
    public void animateOut(AnimationOrigin origin, AnimationEndUtils.AnimationEndListener listener) {
        View target = sheetOf(origin);
        if (target == null) {
            AnimationEndUtils.notifyEnd(listener);
            return;
        }
        position = Position.BOTTOM;
        animateHeight(target, 0, false, listener);
    }

    /**
     * Ends the drag of the view: the next touch starts a new one.
     */
    public void release(View view) {
        if (view == sheet || sheet == null) {
            dragStartY = -1f;
        }
    }


    /**
     * Fades in the dimmed background and slides the panel up from below; onStart runs before the
     * animation and onEnd after it. Either may be null.
     */
    public static void show(View panel, View background, Runnable onStart, Runnable onEnd) {
        if (onStart != null) onStart.run();
        if (background != null) {
            background.setVisibility(View.VISIBLE);
            background.animate().setListener(null).alpha(1f).setDuration(DURATION).start();
        }
        if (panel == null) {
            if (onEnd != null) onEnd.run();
            return;
        }
        panel.setVisibility(View.VISIBLE);
        float from = panel.getHeight() > 0 ? panel.getHeight() : panel.getResources().getDisplayMetrics().heightPixels / 2f;
        panel.setTranslationY(from);
        panel.animate().translationY(0f).setDuration(DURATION).withEndAction(() -> {
            if (onEnd != null) onEnd.run();
        }).start();
    }

    /**
     * Slides the panel down out of sight and fades the background out (GONE), then runs onEnd.
     */
    public static void hide(View panel, View background, Runnable onEnd) {
        if (background != null) {
            LinkAnimations.animateVisibility(background, false, null);
        }
        if (panel == null) {
            if (onEnd != null) onEnd.run();
            return;
        }
        panel.animate().translationY(panel.getHeight()).setDuration(DURATION).withEndAction(() -> {
            panel.setVisibility(View.GONE);
            panel.setTranslationY(0f);
            if (onEnd != null) onEnd.run();
        }).start();
    }

    /**
     * Rounds the top corners of the view's background to the radius, animated from square.
     */
    public static void animateCornerRadius(View view, int radius) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        final GradientDrawable shape;
        if (background instanceof GradientDrawable) {
            shape = (GradientDrawable) background.mutate();
        } else {
            shape = new GradientDrawable();
            if (background == null) shape.setColor(0xFFFFFFFF);
            view.setBackground(shape);
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, radius);
        animator.setDuration(DURATION);
        animator.addUpdateListener(a -> {
            float r = (Float) a.getAnimatedValue();
            shape.setCornerRadii(new float[]{r, r, r, r, 0f, 0f, 0f, 0f});
        });
        animator.start();
    }

    /**
     * True while a finger drags the sheet.
     */
    public boolean isDragging() {
        return dragging;
    }

    private View sheetOf(AnimationOrigin origin) {
        if (origin != null && origin.bottomSheet != null) {
            return origin.bottomSheet;
        }
        return sheet;
    }

    private void cancelRunning() {
        if (running != null) {
            running.removeAllListeners();
            running.cancel();
            running = null;
        }
    }

    private void animateHeight(View target, int to, boolean wrapAtEnd, AnimationEndUtils.AnimationEndListener listener) {
        cancelRunning();
        ValueAnimator animator = ValueAnimator.ofInt(target.getHeight(), to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(a -> setHeight(target, (Integer) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                running = null;
                if (wrapAtEnd) setHeight(target, ViewGroup.LayoutParams.WRAP_CONTENT);
                AnimationEndUtils.notifyEnd(listener);
            }
        });
        running = animator;
        animator.start();
    }

    private static int wantedHeight(View view) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(view.getWidth(), 0), View.MeasureSpec.EXACTLY);
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    private static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }
}
