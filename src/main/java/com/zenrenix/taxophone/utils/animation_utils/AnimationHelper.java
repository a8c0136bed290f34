package com.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.view.View;

import com.zenrenix.taxophone.R;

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
}
