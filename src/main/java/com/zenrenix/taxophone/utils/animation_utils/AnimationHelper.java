package com.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.view.View;

import com.zenrenix.taxophone.R;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import androidx.core.content.ContextCompat;
import android.view.ViewGroup;
import android.animation.ValueAnimator;

/**
 * Helpers shared by the view animations of the app.
 */
public abstract class AnimationHelper {

    /**
     * Stores the animator now running on the view, so a later reset can stop it.
     */
    static void setRunningAnimator(View view, Animator animator) {
        view.setTag(R.id.running_animator, animator);
    }

    /**
     * Stops whatever animation runs on the view: the animator kept by setRunningAnimator, the
     * view's property animation and a legacy view animation. The view keeps the values it has
     * at this moment.
     */
    public static void resetAnimation(View view) {
        if (view == null) { return; }

        Object running = view.getTag(R.id.running_animator);
        view.setTag(R.id.running_animator, null);
        if (running instanceof Animator) {
            Animator animator = (Animator) running;
            // Listeners are dropped first so the end callback of the stopped animation does not run.
            animator.removeAllListeners();
            animator.cancel();
        }

        view.animate().setListener(null);
        view.animate().cancel();
        view.clearAnimation();
    }

    /**
     * The view's height; a view not laid out yet is measured for the width of its parent (or
     * unbounded) first.
     */
    public static int getViewHeight(View view) {
        if (view == null) { return 0; }
        if (view.getHeight() > 0) { return view.getHeight(); }
        int width = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
        int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    /**
     * Shakes the view sideways: out by offset pixels, to the other side and back, in 400 ms.
     */
    public static void shake(View view, int offset) {
        if (view == null) { return; }
        resetAnimation(view);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, offset, -offset, offset / 2f, 0);
        animator.setDuration(400);
        setRunningAnimator(view, animator);
        animator.start();
    }

    /**
     * Fades the view in from transparent and slightly lowered to its place.
     */
    public static void animateAppearance(View view) {
        if (view == null) { return; }
        resetAnimation(view);
        view.setAlpha(0f);
        view.setTranslationY(view.getResources().getDisplayMetrics().density * 8);
        view.animate().alpha(1f).translationY(0f).setDuration(250).start();
    }

    /**
     * The view's background drawable, made mutable so a colour change affects this view only;
     * null without a background.
     */
    public static Drawable getBackgroundDrawable(View view) {
        if (view == null || view.getBackground() == null) { return null; }
        return view.getBackground().mutate();
    }

    /**
     * Tints the drawable with the colour resource; a shape gets it as its fill colour.
     */
    public static void setDrawableColor(Context context, Drawable drawable, int colorRes) {
        if (context == null || drawable == null) { return; }
        int color = ContextCompat.getColor(context, colorRes);
        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(color);
        } else {
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }


    /**
     * Layout properties a PropertyAnimation can change.
     */
    public enum Property {
        MARGIN_BOTTOM,
        MARGIN_TOP
    }

    /**
     * An animation of the view's property from one value to another; it starts on start().
     */
    public static PropertyAnimation animateProperty(View view, Property property, int from, int to, long durationMillis) {
        return new PropertyAnimation(view, property, from, to, durationMillis);
    }

    /**
     * The distance the panels over the map move up: the heights and the margin added.
     */
    public static int buildOffset(int groupHeight, int crewTypeHeight, int margin) {
        return Math.max(0, groupHeight) + Math.max(0, crewTypeHeight) + margin;
    }

    /**
     * Fades the view in and gives its height.
     */
    public static int fadeIn(View view) {
        if (view == null) {
            return 0;
        }
        LinkAnimations.animateVisibility(view, true, null);
        return getViewHeight(view);
    }

    /**
     * Moves the panels over the map (departure, and arrival when given) up by offset so they stay
     * above the menu's button group; hidden panels go back down.
     */
    public static void animateGroup(View buttonsView, View departurePanel, View arrivalPanel, boolean hidden, int offset) {
        int translation = hidden ? 0 : -offset;
        for (View panel : new View[]{departurePanel, arrivalPanel}) {
            if (panel != null) {
                resetAnimation(panel);
                panel.animate().translationY(translation).setDuration(LinkAnimations.FADE_DURATION).start();
            }
        }
    }

    /**
     * The menu opens its crew types: the menu's views (and the bonuses and invite buttons when
     * given) rise by offset with the panels over the map, over duration ms; then the listener.
     */
    public static void animateCrewTypes(View menuTabsLayout, View menuOrderButton, View menuView, View[] additionalViews,
                                        View bonuses, View invite, View departurePanel, View arrivalPanel, int viewCount,
                                        int duration, int offset, AnimationEndUtils.AnimationEndListener endListener) {
        moveViews(collectViews(menuTabsLayout, menuOrderButton, menuView, additionalViews, bonuses, invite,
                departurePanel, arrivalPanel, viewCount), -offset, duration, endListener);
    }

    /**
     * The reverse of animateCrewTypes: the views go back down and the tabs with the order button
     * are shown again; then the listener.
     */
    public static void hidePanels(View menuTabsLayout, View menuOrderButton, View menuView, View[] additionalViews,
                                  View bonuses, View invite, View departurePanel, View arrivalPanel, View tabsAndButton,
                                  int viewCount, int offset, AnimationEndUtils.AnimationEndListener endListener) {
        if (tabsAndButton != null) {
            tabsAndButton.setVisibility(View.VISIBLE);
        }
        moveViews(collectViews(menuTabsLayout, menuOrderButton, menuView, additionalViews, bonuses, invite,
                departurePanel, arrivalPanel, viewCount), 0, (int) LinkAnimations.FADE_DURATION, endListener);
    }

    /**
     * The non-null views; only the first viewCount additional views take part.
     */
    private static java.util.List<View> collectViews(View menuTabsLayout, View menuOrderButton, View menuView,
                                                     View[] additionalViews, View bonuses, View invite,
                                                     View departurePanel, View arrivalPanel, int viewCount) {
        java.util.List<View> views = new java.util.ArrayList<>();
        for (View view : new View[]{menuTabsLayout, menuOrderButton, menuView, bonuses, invite, departurePanel, arrivalPanel}) {
            if (view != null) {
                views.add(view);
            }
        }
        if (additionalViews != null) {
            for (int i = 0; i < additionalViews.length && i < viewCount; i++) {
                if (additionalViews[i] != null) {
                    views.add(additionalViews[i]);
                }
            }
        }
        return views;
    }

    private static void moveViews(java.util.List<View> views, int translation, int duration,
                                  AnimationEndUtils.AnimationEndListener endListener) {
        if (views.isEmpty()) {
            AnimationEndUtils.notifyEnd(endListener);
            return;
        }
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            resetAnimation(view);
            android.view.ViewPropertyAnimator animator = view.animate().translationY(translation).setDuration(Math.max(0, duration));
            if (i == views.size() - 1) {
                animator.withEndAction(() -> AnimationEndUtils.notifyEnd(endListener));
            }
            animator.start();
        }
    }

    /**
     * Sets the view's layout height at once.
     */
    public static void setHeight(View view, int height) {
        if (view == null) { return; }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    /**
     * Animates the view's layout height from its current height to the given one.
     */
    public static void animateHeight(View view, int height) {
        if (view == null) { return; }
        resetAnimation(view);
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), height);
        animator.setDuration(LinkAnimations.FADE_DURATION);
        animator.addUpdateListener(a -> setHeight(view, (Integer) a.getAnimatedValue()));
        setRunningAnimator(view, animator);
        animator.start();
    }

    /**
     * Slides the view up into place from the given offset below.
     */
    public static void slideIn(View view, int offset) {
        if (view == null) { return; }
        resetAnimation(view);
        view.setTranslationY(offset);
        view.animate().translationY(0f).setDuration(LinkAnimations.FADE_DURATION).start();
    }

    /**
     * Places the view the given distance from its parent's top.
     */
    public static void setTopOffset(View view, int offset) {
        if (view == null) { return; }
        view.setY(offset);
    }

    /**
     * How far the view is moved down from its laid-out place, in pixels.
     */
    public static int getViewOffset(View view) {
        return view == null ? 0 : Math.round(view.getTranslationY());
    }

    /**
     * The view's height with its top and bottom margins; 0 for a missing or gone view.
     */
    public static int getHeightWithMargins(View view) {
        if (view == null || view.getVisibility() == View.GONE) { return 0; }
        int height = view.getHeight();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            height += margins.topMargin + margins.bottomMargin;
        }
        return height;
    }


    /**
     * View properties an AnimationEndUtils animation can change.
     */
    public enum AnimationProperty {
        ALPHA,
        HEIGHT,
        MARGIN_BOTTOM
    }

    /**
     * An animation of the view's property from one value to another over durationMillis; it
     * starts on start() and tells its end listener when it has run to the end.
     */
    public static AnimationEndUtils createAnimation(View view, AnimationProperty property, int from, int to, long durationMillis) {
        return new AnimationEndUtils(view, property, from, to, durationMillis);
    }

    /**
     * Stops the animations running on the view and gives it back the layout height it had before
     * a height animation fixed it, so it sizes itself again.
     */
    public static void resetView(View view) {
        if (view == null) { return; }
        resetAnimation(view);
        Object height = view.getTag(R.id.animated_layout_height);
        view.setTag(R.id.animated_layout_height, null);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (height instanceof Integer && params != null && params.height != (Integer) height) {
            params.height = (Integer) height;
            view.setLayoutParams(params);
        }
    }

    /**
     * Starts a pulse of the drawable's colour, from the colour resource to a lighter shade and
     * back, until the returned animator is cancelled. Null (and nothing runs) without a context
     * or a drawable.
     */
    public static ValueAnimator createColorAnimator(Context context, Drawable drawable, int colorRes) {
        if (context == null || drawable == null) { return null; }
        int from = ContextCompat.getColor(context, colorRes);
        int to = androidx.core.graphics.ColorUtils.blendARGB(from, 0xFFFFFFFF, 0.5f);
        ValueAnimator animator = ValueAnimator.ofArgb(from, to);
        animator.setDuration(800);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(animation -> {
            int color = (int) animation.getAnimatedValue();
            if (drawable instanceof GradientDrawable) {
                ((GradientDrawable) drawable).setColor(color);
            } else {
                drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        });
        animator.start();
        return animator;
    }

    /**
     * Fades the view in (it becomes visible first).
     */
    public static void show(View view) {
        LinkAnimations.animateVisibility(view, true, null);
    }

    /**
     * Fades the view out; it ends gone.
     */
    public static void hide(View view) {
        LinkAnimations.animateVisibility(view, false, null);
    }
}
