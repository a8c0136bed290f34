package com.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout that can take the touches of its children for itself (so its own touch listener
 * drags the sheet), or let them pass.
 */
public class InterceptableFrameLayout extends FrameLayout {

    private boolean interceptable;

    public InterceptableFrameLayout(Context context) {
        super(context);
    }

    public InterceptableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * While true, every touch is taken from the children and goes to this layout's listener.
     */
    public void setInterceptable(boolean interceptable) {
        this.interceptable = interceptable;
    }

    public boolean isInterceptable() {
        return interceptable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return interceptable || super.onInterceptTouchEvent(ev);
    }
}
