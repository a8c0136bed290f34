package gestures;

import android.view.MotionEvent;

/**
 * Follows a two-finger pinch from the touch events passed to onTouchEvent and reports the
 * distance between the fingers (the span, in pixels) as it changes, then the end of the gesture.
 */
public class RotationSensor {
    private final Listener listener;
    private boolean inProgress;

    /**
     * Receives the pinch: one onGestureChanged per move while two or more fingers are down, then
     * onGestureFinished when fewer than two remain or the gesture is cancelled.
     */
    public interface Listener {
        void onGestureChanged(GestureEvent event);

        void onGestureFinished();
    }

    /**
     * One step of a pinch: the span between the first two fingers and the event time in ms.
     */
    public static class GestureEvent {
        private final float value;
        private final long timestamp;

        public GestureEvent(float value, long timestamp) {
            this.value = value;
            this.timestamp = timestamp;
        }

        public float getValue() {
            return value;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    public RotationSensor(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns true while a pinch is in progress, so the caller can keep the event from other
     * gesture handling.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() >= 2) {
            inProgress = true;
            if (listener != null) {
                listener.onGestureChanged(new GestureEvent(span(event), event.getEventTime()));
            }
        } else if (inProgress && (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() <= 2)) {
            inProgress = false;
            if (listener != null) {
                listener.onGestureFinished();
            }
        }
        return inProgress;
    }

    private static float span(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
