package com.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;

/**
 * Callbacks of the dragged bottom sheet: the screen hears when expanding starts and ends, and
 * gets taps the drag did not consume back.
 */
public abstract class AnimationCallbacks {

    public interface AnimationEndListener {
        void onAnimationEnd();
    }

    public interface Listener {
        /**
         * A drag or fling began to pull the sheet up.
         */
        void startContainerExpanding();

        /**
         * The sheet reached its expanded height.
         */
        void onContainerExpanded();

        /**
         * A touch that moved less than the drag slop, to be replayed as a tap.
         */
        void dispatchTapEvent(MotionEvent originalEvent);
    }
}
