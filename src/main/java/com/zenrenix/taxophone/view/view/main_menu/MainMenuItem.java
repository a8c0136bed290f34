package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the views shown as items of the main menu. The subclass inflates its own content into
 * this frame and refreshes it in updateView. An item is a page of the menu as well (the menu
 * pagers and the requirements panel hold items among their pages).
 */
public abstract class MainMenuItem extends MainMenuBaseView {

    public MainMenuItem(Context context) {
        super(context);
    }

    public MainMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called when the item becomes the active (shown) one of the menu, or stops being it.
     */
    public abstract void setActive(boolean isActive);

    /**
     * Brings the item's content up to date with the current order.
     */
    public abstract void updateView();

    /**
     * Called after the item was hidden.
     */
    public abstract void onHidden();

    /**
     * Shows the current order again (the menu pager refreshes its pages this way).
     */
    public void refresh() {
        updateView();
    }

    /**
     * A list inside a menu item scrolls with the menu, not on its own, and its rows do not flash
     * when the whole data set changes.
     */
    protected void setupRecyclerView(RecyclerView recyclerView) {
        if (recyclerView == null) { return; }
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setItemAnimator(null);
    }
}
