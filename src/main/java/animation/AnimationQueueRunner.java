package animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.zenrenix.taxophone.utils.animation_utils.AnimationEndUtils;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Plays queues of animators one after another: the preparation queue first, then the animation
 * queue, then tells the listener. Starting a new run cancels the one still playing, whose
 * listener is then not told.
 */
public class AnimationQueueRunner {

    private Animator current;
    private int runId;

    /**
     * Plays preparation, then animation; either may be null or empty. The listener may be null.
     */
    public void run(Queue animationQueue, Queue preparationQueue, AnimationEndUtils.AnimationEndListener listener) {
        cancel();
        final int id = ++runId;
        Queue<Animator> steps = new ArrayDeque<>();
        addAll(steps, preparationQueue);
        addAll(steps, animationQueue);
        playNext(id, steps, listener);
    }

    /**
     * Stops the animator playing now; the rest of its run is dropped.
     */
    public void cancel() {
        runId++;
        Animator running = current;
        current = null;
        if (running != null) {
            running.removeAllListeners();
            running.cancel();
        }
    }

    public boolean isRunning() {
        return current != null;
    }

    private static void addAll(Queue<Animator> steps, Queue queue) {
        if (queue == null) {
            return;
        }
        for (Object step : queue) {
            if (step instanceof Animator) {
                steps.add((Animator) step);
            }
        }
    }

    private void playNext(int id, Queue<Animator> steps, AnimationEndUtils.AnimationEndListener listener) {
        if (id != runId) {
            return;
        }
        Animator next = steps.poll();
        if (next == null) {
            current = null;
            AnimationEndUtils.notifyEnd(listener);
            return;
        }
        current = next;
        next.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeListener(this);
                playNext(id, steps, listener);
            }
        });
        next.start();
    }
}
