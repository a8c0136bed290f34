package geometry;

import android.view.MotionEvent;
import android.view.View;

import modes.OrderMode;

/**
 * A snapshot of the crew screen taken when a sheet animation starts: the views that move, the
 * touch that started it, and the order facts that choose the target heights.
 */
public class AnimationOrigin {
    public View rootLayout;
    public View draggableContainer;
    public View bottomSheet;
    public View orderContainer;
    public View overlayView;
    public View orderContentView;
    public View statusView;
    /**
     * The view faded out while the sheet moves; null fades nothing.
     */
    public View alphaAnimationView;
    /**
     * The touch that started the animation; null when it was started from code.
     */
    public MotionEvent motionEvent;
    public boolean hasActiveOrder;
    public boolean crewSelected;
    public String orderState;
    public int measuredWidth;
    public int measuredHeight;
    public int containerOffset;
    public OrderMode orderMode;
    public boolean contentExpanded;
    public boolean extendedMode;
    public boolean auctionEnabled;
    public boolean isPrior;
    public int screenHeight;
    /**
     * The screen height less the status bar.
     */
    public int usableScreenHeight;
    public boolean containerVisible = true;
    public boolean auctionExpanded;

    /**
     * The height the sheet can grow to: the usable height when known, else the screen height.
     */
    public int getAvailableHeight() {
        return usableScreenHeight > 0 ? usableScreenHeight : screenHeight;
    }

    /**
     * The raw Y of the starting touch, or -1 with no touch.
     */
    public float getTouchY() {
        return motionEvent != null ? motionEvent.getRawY() : -1f;
    }
}
