package hf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Builds the animation steps that switch the bundle screen between its display modes: the top
 * (orders list), middle (bundles or order details) and bottom panels and the dimmed background,
 * all inside the screen's root container. Steps are played by TransitionQueue.
 */
public class TransitionHelper {
    private final ViewGroup allContainer;
    private final long duration;
    /** How far a panel slides while it fades; set from the screen's height by init. */
    private float slideDistance;

    public TransitionHelper(ViewGroup allContainer, Context context) {
        this.allContainer = allContainer;
        this.duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Takes the measures of the laid out screen.
     */
    public void init(ViewGroup allContainer) {
        slideDistance = allContainer.getHeight() / 10f;
    }

    /**
     * Fades out and lifts away the top and middle panels.
     */
    public Queue<Animator> createHideQueue() {
        Queue<Animator> queue = new LinkedList<>();
        queue.add(fade(view(R.id.top_container), 0f, -slideDistance));
        queue.add(fade(view(R.id.middle_container), 0f, -slideDistance));
        return queue;
    }

    /**
     * Shows the panels of the mode. startAction runs first, then prepareAction fills the panels,
     * then they fade in: the middle panel and the dimmed background for STATE and ATTRS, the top
     * panel for NONE. Either action may be null.
     */
    public Queue<Animator> createShowQueue(BundlesStatusActivity.DisplayMode mode, Runnable startAction, Runnable prepareAction) {
        Queue<Animator> queue = new LinkedList<>();
        queue.add(action(startAction));
        queue.add(action(prepareAction));
        if (mode == BundlesStatusActivity.DisplayMode.NONE) {
            queue.add(fade(view(R.id.top_container), 1f, 0f));
        } else {
            View background = view(R.id.transparent_black_background);
            queue.add(action(() -> background.setVisibility(View.VISIBLE)));
            queue.add(fade(background, 1f, 0f));
            queue.add(fade(view(R.id.middle_container), 1f, 0f));
        }
        return queue;
    }

    /**
     * Collapses the middle panel; without keepBackground the dimmed background fades out too.
     * endAction runs last; it may be null.
     */
    public Queue<Animator> createCollapseQueue(boolean keepBackground, Runnable endAction) {
        Queue<Animator> queue = new LinkedList<>();
        queue.add(fade(view(R.id.middle_container), 0f, slideDistance));
        if (!keepBackground) {
            queue.add(fade(view(R.id.transparent_black_background), 0f, 0f));
        }
        queue.add(action(endAction));
        return queue;
    }

    private View view(int id) {
        return allContainer.findViewById(id);
    }

    /**
     * Moves the view's alpha to the value; a shift slides it from that offset back in place
     * (showing) or to it (hiding). A missing view gives an empty step.
     */
    private Animator fade(View view, float alpha, float shift) {
        if (view == null) {
            return action(null);
        }
        boolean showing = alpha > 0f;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        float startAlpha = showing ? Math.min(view.getAlpha(), 0f) : view.getAlpha();
        float startShift = showing ? shift : 0f;
        float endShift = showing ? 0f : shift;
        animator.addUpdateListener(update -> {
            float fraction = update.getAnimatedFraction();
            view.setAlpha(startAlpha + (alpha - startAlpha) * fraction);
            view.setTranslationY(startShift + (endShift - startShift) * fraction);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setAlpha(alpha);
                view.setTranslationY(0f);
            }
        });
        animator.setDuration(duration);
        return animator;
    }

    /**
     * A step without motion that runs the action when it is reached.
     */
    private static Animator action(Runnable runnable) {
        ValueAnimator step = ValueAnimator.ofFloat(0f, 1f);
        step.setDuration(0);
        if (runnable != null) {
            step.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    runnable.run();
                }
            });
        }
        return step;
    }
}
