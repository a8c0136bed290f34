package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import menu.BaseMenuView;

/**
 * A page of the main menu. The menu tells the page when it becomes the shown one, and asks it to
 * stop its loads when the menu goes away. A list inside the page scrolls with the menu.
 */
public abstract class MainMenuBaseView extends BaseMenuView {

    public MainMenuBaseView(Context context) {
        super(context);
    }

    public MainMenuBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The page became the shown one of the menu (true), or stopped being it (false).
     */
    public abstract void setActive(boolean active);

    /**
     * Stops the page's running loads. The base page runs none.
     */
    public void cancelLoading() {
    }

    /**
     * The list scrolls with the menu rather than on its own.
     */
    protected void attachRecyclerView(RecyclerView recyclerView) {
        if (recyclerView != null) {
            recyclerView.setNestedScrollingEnabled(false);
        }
    }

    /**
     * Stops a fling still moving the list, so it does not run on after the page is gone.
     */
    protected void detachRecyclerView(RecyclerView recyclerView) {
        if (recyclerView != null) {
            recyclerView.stopScroll();
        }
    }
}
