package com.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Drags a card's detail part open and shut with the finger: the detail grows or shrinks with the
 * move and, when let go, settles open (top) or shut (bottom), whichever is nearer, telling the
 * listener.
 */
public class DraggableTouchHandler {

    /** Where the card stands. */
    public enum Position { TOP_POSITION, BOTTOM_POSITION }

    /** Told when a drag starts and where the card settles. */
    public interface DragListener {
        void onStatisticsDragStarted();

        void onStatisticsExpanded();

        void onStatisticsCollapsed();
    }

    private DragListener listener;
    private float startY;
    private int startHeight;

    public void attach(DragListener listener) {
        this.listener = listener;
    }

    /** Moves the card for one touch event; a null info is ignored. */
    public void handleTouch(DragInfo info) {
        if (info == null || info.event == null || info.detailView == null) {
            return;
        }
        switch (info.event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = info.event.getRawY();
                startHeight = info.detailView.getHeight();
                // The drag is the card's: a scrolling parent may not take the move over.
                info.draggableView.getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStatisticsDragStarted();
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                int height = clamp(startHeight + (int) (startY - info.event.getRawY()), info);
                AnimationHelper.setHeight(info.detailView, height);
                if (info.background != null && info.maxSize > info.minSize) {
                    info.background.setAlpha((height - info.minSize) / (float) (info.maxSize - info.minSize));
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                int height = clamp(startHeight + (int) (startY - info.event.getRawY()), info);
                boolean open = height - info.minSize > (info.maxSize - info.minSize) / 2;
                AnimationHelper.animateHeight(info.detailView, open ? info.maxSize : info.minSize);
                if (listener != null) {
                    if (open) {
                        listener.onStatisticsExpanded();
                    } else {
                        listener.onStatisticsCollapsed();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private static int clamp(int height, DragInfo info) {
        return Math.max(info.minSize, Math.min(info.maxSize, height));
    }

    /** One touch on the card, with its sizes and views. */
    public static class DragInfo {
        final MotionEvent event;
        final int draggableTop;
        final int minSize;
        final int maxSize;
        final View detailView;
        final View draggableView;
        final View background;
        final Position position;

        public DragInfo(MotionEvent event, int draggableTop, int minSize, int maxSize, View detailView,
                        View draggableView, View background, Position position) {
            this.event = event;
            this.draggableTop = draggableTop;
            this.minSize = minSize;
            this.maxSize = maxSize;
            this.detailView = detailView;
            this.draggableView = draggableView;
            this.background = background;
            this.position = position;
        }
    }
}
