package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.StringRes;

/**
 * One answer the client can pick in the feedback after the trip, known by its text resource.
 */
public class FinishOrderAnswer {

    @StringRes
    private final int title;
    private boolean selected;

    public FinishOrderAnswer(@StringRes int title) {
        this.title = title;
    }

    @StringRes
    public int getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Answers are the same when their texts are, whether selected or not.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FinishOrderAnswer)) return false;
        return title == ((FinishOrderAnswer) other).title;
    }

    @Override
    public int hashCode() {
        return title;
    }
}
