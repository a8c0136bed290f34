package com.zenrenix.taxophone.utils.animation_utils;

/**
 * Callbacks told when an animation ends.
 */
public abstract class AnimationEndUtils {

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
}
