package vf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Tells the direction of a swipe from the touches fed to onTouchEvent. A gesture is reported once,
 * when it has moved past the touch slop; the next ACTION_DOWN starts a new one.
 */
public abstract class SwipeDetector {

    public enum SwipeDirection {
        NOT_DETECTED,
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean detected;

    public SwipeDetector(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Called once per gesture with the direction found.
     */
    public abstract void onSwipe(SwipeDirection direction);

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                detected = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!detected) {
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                        detected = true;
                        onSwipe(directionOf(dx, dy));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                detected = false;
                break;
            default:
                break;
        }
        return detected;
    }

    static SwipeDirection directionOf(float dx, float dy) {
        if (Math.abs(dy) >= Math.abs(dx)) {
            return dy < 0 ? SwipeDirection.UP : SwipeDirection.DOWN;
        }
        return dx < 0 ? SwipeDirection.LEFT : SwipeDirection.RIGHT;
    }
}
