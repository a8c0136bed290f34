package base;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import gestures.RotationSensor;

/**
 * The double-tap and pinch zoom handler a map view keeps over its map. The map view creates it
 * when the map is set up; the provider views that zoom around the pin drive it with the gestures
 * they receive.
 */
public class RouteOverlay {

    public RouteOverlay() {
    }

    /**
     * Receives the one-finger gestures: a double tap, and a double-tap zoom (tap, then touch again
     * and drag: down zooms in, up zooms out) as a span that grows while the finger moves down.
     */
    public interface Listener {
        void onDoubleTap();

        void onScale(RotationSensor.GestureEvent event);

        void onScaleEnd();
    }

    /** The span reported at the point where the second touch went down, in pixels. */
    private static final float BASE_SPAN = 150 * Resources.getSystem().getDisplayMetrics().density;
    /** How far a finger may move, in pixels, and still count as a tap. */
    private static final float TOUCH_SLOP = 8 * Resources.getSystem().getDisplayMetrics().density;

    private Listener listener;
    private long downTime;
    private float downX, downY;
    private boolean tapCandidate;
    private long lastTapUpTime;
    private float lastTapX, lastTapY;
    private boolean secondTap;
    private boolean scaling;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Drops the gesture in progress, e.g. when a second finger comes down; a running zoom is
     * reported as ended.
     */
    public void cancel() {
        if (scaling && listener != null) {
            listener.onScaleEnd();
        }
        scaling = false;
        secondTap = false;
        tapCandidate = false;
        lastTapUpTime = 0;
    }

    /**
     * Feeds one touch event. Returns true while a double-tap gesture is in progress.
     */
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                secondTap = lastTapUpTime != 0
                        && event.getEventTime() - lastTapUpTime <= ViewConfiguration.getDoubleTapTimeout()
                        && Math.hypot(x - lastTapX, y - lastTapY) <= TOUCH_SLOP * 4;
                scaling = false;
                tapCandidate = true;
                downTime = event.getEventTime();
                downX = x;
                downY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(x - downX, y - downY) > TOUCH_SLOP) {
                    tapCandidate = false;
                    if (secondTap) {
                        scaling = true;
                    }
                }
                if (scaling && listener != null) {
                    float span = Math.max(1f, BASE_SPAN + (y - downY));
                    listener.onScale(new RotationSensor.GestureEvent(span, event.getEventTime()));
                }
                break;
            case MotionEvent.ACTION_UP:
                boolean tap = tapCandidate && event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout();
                if (scaling) {
                    if (listener != null) {
                        listener.onScaleEnd();
                    }
                    lastTapUpTime = 0;
                } else if (secondTap && tap) {
                    if (listener != null) {
                        listener.onDoubleTap();
                    }
                    lastTapUpTime = 0;
                } else if (tap) {
                    lastTapUpTime = event.getEventTime();
                    lastTapX = x;
                    lastTapY = y;
                } else {
                    lastTapUpTime = 0;
                }
                scaling = false;
                secondTap = false;
                tapCandidate = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                cancel();
                break;
            default:
                break;
        }
        return secondTap || scaling;
    }
}
