package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A transparent layer over the map that takes the map's touches first. It hands every touch to
 * its listener, which passes it on to the map, and tells taps, long presses and drags apart.
 * Views placed inside the layer keep their own touches.
 */
public class MapViewTouchableLayer extends FrameLayout {

    /**
     * Receives the map touches. onMapTouch gets every event of a gesture on the map; the other
     * callbacks are optional.
     */
    public interface TouchListener {
        void onMapTouch(MotionEvent event);

        /**
         * A long press, only while the layer is long-pressable.
         */
        default void onMapLongPress(MotionEvent event) {
        }

        /**
         * A single tap that did not start a double tap.
         */
        default void onMapTap(MotionEvent event) {
        }

        /**
         * The finger has moved far enough to drag the map.
         */
        default void onMapMoveStarted() {
        }

        /**
         * The finger that dragged the map has been lifted.
         */
        default void onMapMoveFinished() {
        }
    }

    private TouchListener listener;
    private boolean mapUserInteractionEnabled = true;
    private boolean longPressable;
    private boolean moving;
    private boolean gestureOnMap;
    private float downX;
    private float downY;
    private final int touchSlop;
    private final GestureDetector gestureDetector;

    public MapViewTouchableLayer(Context context) {
        this(context, null);
    }

    public MapViewTouchableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                if (listener != null) {
                    listener.onMapTap(event);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                if (longPressable && !moving && listener != null) {
                    listener.onMapLongPress(event);
                }
            }
        });
    }

    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    /**
     * While off, new touches do not reach the map; a gesture already under way still gets its
     * remaining events, so it can end.
     */
    public void setMapUserInteractionEnabled(boolean enabled) {
        this.mapUserInteractionEnabled = enabled;
    }

    public void setLongPressable(boolean longPressable) {
        this.longPressable = longPressable;
    }

    /**
     * Locked while map user interaction is off.
     */
    public boolean isLocked() {
        return !mapUserInteractionEnabled;
    }

    /**
     * True from the moment a gesture drags the map until its finger is lifted.
     */
    public boolean isMoving() {
        return moving;
    }

    /**
     * A touch reported outside the layer's bounds (including ACTION_OUTSIDE).
     */
    public boolean isOutsideTouch(MotionEvent event) {
        if (event == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        return x < 0 || y < 0 || x > getWidth() || y > getHeight();
    }

    /**
     * A touch on one of the views placed inside the layer, which belongs to that view rather than
     * to the map.
     */
    public boolean isInsideTouch(MotionEvent event) {
        if (event == null) {
            return false;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && event.getX() >= child.getLeft() && event.getX() < child.getRight()
                    && event.getY() >= child.getTop() && event.getY() < child.getBottom()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (!mapUserInteractionEnabled || listener == null) {
                gestureOnMap = false;
                return false;
            }
            gestureOnMap = true;
            moving = false;
            downX = event.getX();
            downY = event.getY();
        }
        if (!gestureOnMap) {
            return false;
        }
        if (action == MotionEvent.ACTION_MOVE && !moving
                && (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop)) {
            moving = true;
            if (listener != null) {
                listener.onMapMoveStarted();
            }
        }
        gestureDetector.onTouchEvent(event);
        boolean gestureEnds = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        boolean wasMoving = moving;
        if (gestureEnds) {
            // Cleared before the last event is handed on, so the listener sees the drag as done.
            moving = false;
            gestureOnMap = false;
        }
        if (listener != null) {
            listener.onMapTouch(event);
            if (gestureEnds && wasMoving) {
                listener.onMapMoveFinished();
            }
        }
        return true;
    }
}
