package ff;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;

import java.util.ArrayList;
import java.util.Queue;

/**
 * Plays a screen transition: the hiding steps together, then the showing steps one after
 * another, then the end action. A new transition first finishes the one still running.
 */
public class TransitionQueue {
    private AnimatorSet running;

    public void play(Queue<Animator> showQueue, Queue<Animator> hideQueue, Runnable endAction) {
        if (running != null && running.isRunning()) {
            running.end();
        }
        AnimatorSet hide = new AnimatorSet();
        hide.playTogether(new ArrayList<>(hideQueue));
        AnimatorSet show = new AnimatorSet();
        show.playSequentially(new ArrayList<>(showQueue));
        AnimatorSet transition = new AnimatorSet();
        transition.playSequentially(hide, show);
        transition.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (running == transition) {
                    running = null;
                }
                if (!canceled && endAction != null) {
                    endAction.run();
                }
            }
        });
        running = transition;
        transition.start();
    }
}
