package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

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

    /**
     * Takes the page back to the order as it is now: its running loads stop and its content is
     * built again.
     */
    public void reset() {
        cancelLoading();
        refreshViews();
        updateView();
    }

    /**
     * Whether the view is shown in the container with the id (is one of its children).
     */
    protected boolean containsView(int containerId, View view) {
        View container = findViewById(containerId);
        return view != null && container != null && view.getParent() == container;
    }

    /**
     * Shows the view alone in the container with the id: the container's earlier content is
     * removed, and the view leaves the parent it had.
     */
    protected void replaceContent(int containerId, View view) {
        View found = findViewById(containerId);
        if (!(found instanceof ViewGroup) || view == null) {
            return;
        }
        ViewGroup container = (ViewGroup) found;
        container.removeAllViews();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
    }
}
