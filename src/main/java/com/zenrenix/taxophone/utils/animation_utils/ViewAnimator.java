package com.zenrenix.taxophone.utils.animation_utils;

/**
 * Animations of the main menu's panels.
 */
public class ViewAnimator {

    /**
     * Told when a panel animation has ended.
     */
    public interface AnimationEndListener extends AnimationEndUtils.AnimationEndListener {
    }
}
