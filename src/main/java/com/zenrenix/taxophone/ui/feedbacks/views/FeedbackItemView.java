/*
 * A TextView that shows one contact option, with its title taken from a string array by the type's
 * ordinal. The constructor registers a single click handler, which forwards taps to the current
 * ItemListener. It does so only when elementClickable is true and a listener is set.
 */
package com.zenrenix.taxophone.ui.feedbacks.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenrenix.taxophone.R;

import app.feedbacks.FeedbackType;

/**
 * One way to reach the service on the feedback screen, titled by its type. A tap reaches the
 * listener only while the item is clickable.
 */
public class FeedbackItemView extends TextView {

    public interface ItemListener {
        void onClick();
    }

    private FeedbackType feedbackType;
    private ItemListener listener;
    /**
     * Starts true, so a new item forwards taps as soon as a listener is set.
     */
    private boolean elementClickable = true;

    public FeedbackItemView(Context context) {
        this(context, null);
    }

    public FeedbackItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registered once; setListener only swaps the target, and a null listener makes taps do
        // nothing.
        setOnClickListener(view -> {
            if (elementClickable && listener != null) {
                listener.onClick();
            }
        });
    }

    public FeedbackType getFeedbackType() {
        return feedbackType;
    }

    public void setFeedbackType(FeedbackType feedbackType) {
        this.feedbackType = feedbackType;
        // The array must follow the enum's declaration order: ordinal 2 takes the third title. An
        // array shorter than the enum throws ArrayIndexOutOfBoundsException.
        setText(getResources().getStringArray(R.array.feedback_item_titles)[feedbackType.ordinal()]);
    }

    public ItemListener getListener() {
        return listener;
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public boolean isElementClickable() {
        return elementClickable;
    }

    /**
     * The view itself stays clickable; taps still arrive but are swallowed by the handler in the
     * constructor.
     */
    public void setElementClickable(boolean elementClickable) {
        this.elementClickable = elementClickable;
    }
}
