package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A panel shown over the order screen; its display state tells whether it is on screen.
 */
public class ChatViewDisplay extends FrameLayout {

    public enum DisplayState {
        VISIBLE,
        HIDDEN
    }

    private DisplayState displayState = DisplayState.HIDDEN;

    public ChatViewDisplay(Context context) {
        super(context);
    }

    public ChatViewDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisplayState getDisplayState() {
        return displayState;
    }

    /**
     * Shows or hides the panel.
     */
    public void setDisplayState(DisplayState displayState) {
        this.displayState = displayState;
        setVisibility(displayState == DisplayState.VISIBLE ? VISIBLE : GONE);
    }
}
